/*
 * Turns a markup file into final app code in stages. prepareDoc reads and XML-parses the file,
 * then runs each registered code manipulator in turn. Next it replaces "@@file/id" placeholders
 * with values from the best-matching qualifier directory and renders the result as a Mustache
 * template, using key:value pairs as the model. Last it appends a var element for each name:value
 * variable. Qualifier lookups use the shared QualifierManager, so the root path from the first
 * build is the one that counts.
 */
package ir.zennovik.builder;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;
import com.google.gson.JsonObject;

import ir.zennovik.QualifierManager;
import ir.zennovik.options.run.manipulators.TestIncludeManipulation;
import ir.zennovik.sdk.ZennovikApplication;
import ir.zennovik.sdk.xmlmanipulators.ManipulatorInterface;
import ir.zennovik.utils.FileUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Entities;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class AppBuilder {

    private BuildConfig config;
    private final MustacheFactory compiler = new DefaultMustacheFactory();

    public AppBuilder(BuildConfig buildConfig) {
        config = buildConfig;
        // The include manipulator is registered with ZennovikApplication each time an AppBuilder
        // is constructed, before any document is built.
        ZennovikApplication.registerCodeManipulator(new TestIncludeManipulation());
    }

    public String buildAppCode() throws IOException {
        return prepareDoc();
    }

    private String prepareDoc() throws IOException {
        if (config.getFilePath() == null )
            throw new IOException("File path not specifies");
        String content = FileUtils.readFile(config.getFilePath(), StandardCharsets.UTF_8);
        Document doc = Jsoup.parse(content, Parser.xmlParser());
        // Manipulators run in the order ZennovikApplication returns them, each one taking the
        // previous one's output.
        for (ManipulatorInterface codeManipulator : ZennovikApplication.getCodeManipulators()) {
            // The include manipulator needs the root path set before it runs.
            if(codeManipulator instanceof TestIncludeManipulation){
                ((TestIncludeManipulation) codeManipulator).setRootPath(config.getRootPath());
            }
            doc = codeManipulator.manipulate(doc, null);
        }
        // Null or empty qualifiers fall back to the plain values directory.
        doc = qualifiersManipulate(doc, config.getQualifiers(), config.getRootPath());
        if (doc == null)
            throw new IOException("Qualifiers could not be resolved");
        // The serialized document is the template, so Mustache tags are expanded only after the
        // qualifier values have been inlined.
        Mustache generator = compiler.compile(new StringReader(doc.toString()), "");
        StringWriter writer = new StringWriter();
        HashMap<String, Object> model = new HashMap<>();
        if(config.getKeyValues() != null){
            for (String kv: config.getKeyValues()) {
                // An entry such as "title:Home" maps title to Home in the model. "a:b:c" splits
                // into three parts and is skipped, so model values cannot contain a colon.
                String[] kvArray = kv.split(":");
                if(kvArray.length == 2)
                    model.put(kvArray[0], kvArray[1]);
            }
        }
        generator.execute(writer, model).flush();
        // Variables are appended after the rendered markup; for example "color:red" adds a var
        // element with id color and value red.
        StringBuilder code = new StringBuilder(writer.toString());
        if (config.getVariables() != null)
            for (String v : config.getVariables()) {
                String[] vArray = v.split(":");
                if(vArray.length == 2)
                    code.append("<var id=\"").append(vArray[0]).append("\" value=\"").append(vArray[1]).append("\" />");
            }
        return code.toString();
    }

    public Document qualifiersManipulate(Document source, JsonObject data, String rootPath) {
        try {
            String code = source.toString();
            List<QualifierManager.QualifierDir> candidateDirs;
            // Missing keys get their defaults added to the passed object itself, so the config's
            // qualifiers gain them too.
            if (data != null && data.size() > 0) {
                if (!data.has("size"))
                    data.addProperty("size", "small");
                if (!data.has("ratio"))
                    data.addProperty("ratio", "long");
                if (!data.has("density"))
                    data.addProperty("density", "mdpi");
                if (!data.has("night_mode"))
                    data.addProperty("night_mode", "notnight");
                if (!data.has("android_version"))
                    data.addProperty("android_version", "16");
                if (!data.has("zennovik_version"))
                    data.addProperty("zennovik_version", "1");
                candidateDirs = QualifierManager.getInstance(rootPath).getCandidateDirs(
                        data.get("size").getAsString(),
                        data.get("ratio").getAsString(),
                        data.get("density").getAsString(),
                        data.get("night_mode").getAsString(),
                        data.get("android_version").getAsInt(),
                        data.get("zennovik_version").getAsInt());
            } else {
                candidateDirs = QualifierManager.getInstance(rootPath).getDefaultDir();
            }
            // Matches "@@", then the shortest text up to a slash, then on to the next double
            // quote. In value="@@strings/title" the key is strings/title.
            Pattern p = Pattern.compile("@@(.*?\\/.*?)\"");
            // The matcher scans the original text while the replacements go into code, so every
            // placeholder is still found.
            Matcher m = p.matcher(code);
            while (m.find()) {
                String key = m.group(1);
                // Only the first two parts are used, the file name and the element id.
                String[] split = key.split("/");
                // Stays empty when no candidate dir defines the id, so the placeholder is replaced
                // by an empty string.
                String value = "";
                // Dirs are tried in ranked order, and the first one holding the element wins.
                for (QualifierManager.QualifierDir dir : candidateDirs) {
                    // A dir without the named file is no match.
                    if (dir.getFiles().get(split[0]) == null)
                        continue;
                    Elements elements = dir.getFiles().get(split[0]).select("#" + split[1]);
                    if (elements.size() > 0) {
                        // A value attribute takes precedence over the element's text.
                        if (elements.get(0).hasAttr("value"))
                            value = elements.get(0).attr("value");
                        else
                            value = elements.get(0).text();
                        break;
                    }
                }
                // Replaces every occurrence of this placeholder, closing quote included, so a longer
                // key that starts with this one is left alone. The value is escaped for the attribute.
                code = code.replace("@@" + key + "\"", Entities.escape(value) + "\"");
            }
            return Jsoup.parse(code, Parser.xmlParser());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public BuildConfig getConfig() {
        return config;
    }

    public void setConfig(BuildConfig config) {
        this.config = config;
    }


}
