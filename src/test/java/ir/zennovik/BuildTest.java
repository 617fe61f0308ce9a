/*
 * Checks the build: a full run of the test app from the command line, QualifierManager's choice of
 * folders by qualifiers, and include expansion on its own.
 */
package ir.zennovik;

import ir.zennovik.options.run.manipulators.TestIncludeManipulation;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BuildTest {

    @Test
    void runBuildsTheCodeIntoTheOutFile(@TempDir Path dir) throws Exception {
        Path out = dir.resolve("out.xml");
        // -pl bogus is an unknown platform; it only prints a message, and the out file is still
        // written, which the assertions below rely on.
        try (Cli cli = new Cli("run", "-f", Cli.APP, "-r", Cli.ROOT, "-o", out.toString(), "-q", "size:large",
                "-k", "name:World", "-k", "bad:a:b", "-v", "user:alice", "-pl", "bogus")) {
            assertTrue(cli.printed().contains("Unknown run platform bogus."), cli.printed());
            // The message shows the full path of an include whose layout file does not exist under
            // ROOT.
            assertTrue(cli.printed().contains("Included path not found: " + Cli.ROOT + "/layouts/missing.xml"), cli.printed());
        }
        // Every run of whitespace is removed, including the spaces between attributes, which is
        // why the expected text reads "headertitle".
        String code = Files.readString(out).replaceAll("\\s+", "");
        // strings.xml only in values, dimens.xml in values-large too: each placeholder takes the
        // best folder that has its file. An include without a layout is dropped, a $ in a value is
        // kept, and greeting_long is not taken for greeting.
        assertEquals("<app><headertitle=\"Hello\"subtitle=\"Save$5\"><footer/></header><textvalue=\"Hello\"size=\"20\"/>"
                + "<textvalue=\"Hello&quot;you&quot;\"/><textvalue=\"HiWorld\"/></app><varid=\"user\"value=\"alice\"/>", code);
    }

    @Test
    void qualifiersChooseFoldersMostSpecificFirst(@TempDir Path root) throws Exception {
        // The first call below takes only values-large-hdpi, values and values-large from these
        // folders; the second takes values-xlarge, values-night, values-v21 and values-va2.
        for (String name : List.of("values", "values-large", "values-xlarge", "values-night", "values-large-hdpi", "values-v21", "values-va2"))
            Files.createDirectory(root.resolve(name));
        QualifierManager manager = new QualifierManager(root + File.separator);
        List<String> chosen = manager.getCandidateDirs("large", "long", "xhdpi", "notnight", 16, 1).stream()
                .map(QualifierManager.QualifierDir::getName).collect(Collectors.toList());
        assertEquals("values-large-hdpi", chosen.get(0));
        // Only the first place is fixed, so the next two are sorted before comparing.
        assertEquals(List.of("values", "values-large"), chosen.subList(1, 3).stream().sorted().collect(Collectors.toList()));
        assertEquals(3, chosen.size(), chosen.toString());
        assertTrue(manager.getCandidateDirs("xlarge", "long", "mdpi", "night", 21, 2).stream()
                .map(QualifierManager.QualifierDir::getName).collect(Collectors.toList())
                .containsAll(List.of("values-xlarge", "values-night", "values-v21", "values-va2")));
    }

    @Test
    void includeFillsItsKeysAndNestedIncludes() {
        // The root path needs its trailing slash. A layout given with a backslash must still find
        // layouts/header.xml.
        TestIncludeManipulation includes = new TestIncludeManipulation();
        includes.setRootPath(Cli.ROOT + "/");
        Document doc = includes.manipulate(Jsoup.parse("<app><include layout=\"layouts\\header.xml\"><data key=\"subtitle\" value=\"Hi\"/></include></app>",
                Parser.xmlParser()), null);
        // subtitle comes from the data key, and the nested footer include is expanded.
        // @@strings/greeting is left as is, since this manipulator does not fill values.
        assertEquals("<app><header title=\"@@strings/greeting\" subtitle=\"Hi\"><footer /></header></app>",
                doc.select("app").outerHtml().replaceAll(">\\s+<", "><"));
    }
}
