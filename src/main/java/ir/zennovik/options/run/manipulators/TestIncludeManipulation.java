/*
 * Expands include elements in a jsoup document, in place. Each include's layout attribute,
 * prefixed with rootPath and with backslashes turned into forward slashes, names a file. That file
 * is read as UTF-8, parsed as XML and has its {{key}} placeholders filled from the include's
 * children. The result is then inserted after the include, and the include is removed. An include
 * whose file is missing or unreadable is removed and only a message is logged. manipulate calls
 * itself again while any include is left, so includes inside inserted layouts are expanded too.
 */
package ir.zennovik.options.run.manipulators;

import com.google.gson.JsonObject;

import ir.zennovik.sdk.xmlmanipulators.ManipulatorInterface;
import ir.zennovik.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class TestIncludeManipulation implements ManipulatorInterface {

    /**
     * Prepended as is to each layout attribute, so it must carry its own trailing separator:
     * "res/" and "main.xml" give "res/main.xml", while "res" would give "resmain.xml".
     */
    private String rootPath = "";

    @Override
    public Document manipulate(Document source, JsonObject qualifiers) {
        // The selection is taken once, so includes brought in by layouts inserted during this pass
        // are not in it; the check after the loop handles them.
        Elements includeNodes = source.select("include");
        for (Element includeNode : includeNodes) {
            String layoutPath = rootPath + includeNode.attr("layout");
            // Backslash separators become slashes, so a layout of "res\main.xml" is read from
            // "res/main.xml".
            layoutPath = layoutPath.replaceAll("\\\\", "/");
            try {
                File f = new File(layoutPath);
                if (f.exists()) {
                    String file = FileUtils.readFile(layoutPath, StandardCharsets.UTF_8);
                    // An include with no parent gets nothing inserted; it is only removed below.
                    if (includeNode.parent() != null) {
                        Element newElement = Jsoup.parse(file, Parser.xmlParser());
                        // Children are applied in order to the whole layout, each replacing every
                        // match: key="title" value="Hi" turns each {{title}} into Hi.
                        for (Element data : includeNode.children()) {
                            // Each child supplies one key and value attribute, both taken literally.
                            newElement.html(newElement.html().replace("{{" + data.attr("key") + "}}", data.attr("value")));
                        }
                        // Only the parsed layout's inner HTML is inserted, as markup right after
                        // the include, so its nodes take the include's place once the include is
                        // removed.
                        includeNode.after(newElement.html());
                    }
                    includeNode.remove();
                } else {
                    includeNode.remove();
                    System.err.println("Included path not found: " + layoutPath);
                }
            } catch (IOException e) {
                // An include that cannot be read, such as one without a layout, is dropped too.
                includeNode.remove();
                e.printStackTrace();
            }
        }
        // Each further pass expands the includes that the last pass's layouts brought in; the
        // document returned is the same object that was passed in.
        if (source.select("include").size() > 0) {
            manipulate(source, qualifiers);
        }
        return source;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    @Override
    public String getName() {
        return "includeManipulator";
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
