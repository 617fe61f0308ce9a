/*
 * Small file helpers: reading is delegated to QualifierManager.readFile, and the java path is
 * built from java.home.
 */
package ir.zennovik.utils;

import ir.zennovik.QualifierManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

public class FileUtils {

    public static String readFile(String path, Charset encoding) throws IOException {
        return QualifierManager.readFile(path, encoding);
    }

    /**
     * The java executable of the running JVM.
     */
    public static String getJavaJrePath() {
        // For example, java.home "/opt/jdk" gives "/opt/jdk/bin/java"; no file extension is added.
        return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    }
}
