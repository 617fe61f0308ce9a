package ir.zennovik.utils;

import java.io.File;
import java.net.URISyntaxException;

public class PathUtils {

    /**
     * The folder holding the running jar; when run from compiled classes, the folder holding the
     * classes folder.
     */
    public static String getJarPath() throws URISyntaxException {
        return new File(PathUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
    }
}
