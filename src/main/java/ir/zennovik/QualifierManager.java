/*
 * Indexes a project's values directories by their dash-separated qualifiers and picks the ones
 * that fit a device profile. The constructor finds every directory under the root whose name
 * starts with "values" and parses each file inside as XML under its base name. It also records and
 * counts the size, ratio, density, night-mode and version tokens in the directory name.
 * getCandidateDirs filters these against the requested values and ranks the survivors by qualifier
 * count, while getDefaultDir returns the unqualified "values" directory. One shared instance is
 * built on the first getInstance call.
 */
package ir.zennovik;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.parser.Parser;

public class QualifierManager {

    /**
     * The shared instance is set only by getInstance when still null, so it keeps the files as
     * they were read at that moment.
     */
    private static QualifierManager instance;
    /**
     * Ordered smallest to largest; getCandidateDirs relies on this order to accept a size together
     * with every smaller one.
     */
    private List<String> sizeTypes = Arrays.asList("small", "normal", "large", "xlarge");
    private List<String> ratioTypes = Arrays.asList("long", "notlong");
    /**
     * Ordered lowest to highest, for the same prefix-range match that sizeTypes gets.
     */
    private List<String> densityTypes = Arrays.asList("mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi");
    private List<String> nightTypes = Arrays.asList("night", "notnight");
    /**
     * One entry per values directory, in the order the file system listed them.
     */
    private List<QualifierDir> qualifierDirs = new ArrayList<>();
    /**
     * The directory named exactly "values"; stays null when the root has none.
     */
    private QualifierDir defaultDir;

    /**
     * The rootPath only matters on the first call; later calls return the first instance whatever
     * path they pass.
     */
    public static QualifierManager getInstance(String rootPath) throws URISyntaxException, IOException {
        if (instance == null) {
            instance = new QualifierManager(rootPath);
        }
        return instance;
    }

    /**
     * Throws IOException if any file in a values directory cannot be read. rootPath is joined to
     * the directory names with no separator added, so it must already end with one.
     */
    public QualifierManager(String rootPath) throws URISyntaxException, IOException {
        List<File> valuesDirectories = readValueDirectories(rootPath);
        for (File directory : valuesDirectories) {
            // For example "values-large-hdpi-v21" splits into values, large, hdpi and v21.
            String[] splitName = directory.getName().split("-");
            QualifierDir qualifierDir = new QualifierDir(directory.getName());
            // Each file is keyed by the part of its name before the first dot, so "strings.xml"
            // becomes "strings"; when two files share that prefix, only the one listed later is
            // kept.
            for (File file : directory.listFiles()) {
                qualifierDir.getFiles().put(file.getName().split("\\.")[0], Jsoup.parse(readFile(rootPath + directory.getName()+ "/" + file.getName(), StandardCharsets.UTF_8), Parser.xmlParser()));
            }
            // Each recognized token sets one field and bumps the count, so the count equals the
            // number of recognized tokens. Unrecognized tokens are ignored, and a second token of
            // the same kind overwrites the first but is still counted.
            for (String qualifier : splitName) {
                if (!qualifier.equals("values")) {
                    if (sizeTypes.contains(qualifier)) {
                        qualifierDir.setSize(qualifier);
                        qualifierDir.addQualifier();
                    }
                    if (ratioTypes.contains(qualifier)) {
                        qualifierDir.setRatio(qualifier);
                        qualifierDir.addQualifier();
                    }
                    // Any token containing "dpi" counts as a density, not only the entries of
                    // densityTypes.
                    if (qualifier.contains("dpi")) {
                        qualifierDir.setDensity(qualifier);
                        qualifierDir.addQualifier();
                    }
                    if (nightTypes.contains(qualifier)) {
                        qualifierDir.setNightMode(qualifier);
                        qualifierDir.addQualifier();
                    }
                    // A token such as "v21" stores Android version "21". Tokens starting with "va"
                    // are left to the next check, where "va3" stores version "3".
                    if (qualifier.startsWith("v") && !qualifier.startsWith("va")) {
                        qualifierDir.setAndroidVersion(qualifier.substring(1));
                        qualifierDir.addQualifier();
                    }
                    if (qualifier.startsWith("va")) {
                        qualifierDir.setZennovikVersion(qualifier.substring(2));
                        qualifierDir.addQualifier();
                    }
                }
            }
            this.qualifierDirs.add(qualifierDir);
            // Only a directory whose name carries no qualifiers at all becomes the default.
            if (qualifierDir.getName().equals("values"))
                defaultDir = qualifierDir;
        }
    }

    /**
     * Retrieve a list QualifierDir from qualifiedDirs list using following arguments. A qualifier the dir does not
     * have matches anything; ratio and night mode must match exactly, while size and density of the dir must not
     * be larger than the passed ones.
     * @param size passed size, resource of this size and smaller sizes will retrieved
     * @param ratio passed ratio, resource of this ratio will retrieved
     * @param density passed density, resource of this density and lower densities will retrieved
     * @param nightMode passed nightMode, resource of this nightMode will retrieved
     * @param androidVersion passed android version, resource with this version and older version are eligible
     * @param zennovikVersion passed zennovik version, resource with this version and older version are eligible
     * @return matching dirs, the ones with the most qualifiers first
     */
    public List<QualifierDir> getCandidateDirs(String size, String ratio, String density, String nightMode, Integer androidVersion, Integer zennovikVersion) {
        List<QualifierDir> candidates = new ArrayList<>();
        for (QualifierDir dir : qualifierDirs) {
            // The size range runs from the start of sizeTypes to the requested size, so "large"
            // allows small, normal and large and rejects an "xlarge" dir. A size missing from the
            // list gives an empty range, which rejects every dir that names a size; density works
            // the same way. ratio and nightMode must be non-null whenever a dir carries those
            // qualifiers. A dir version above the requested one, such as v21 against 16, is
            // rejected.
            if ((dir.getSize() != null && !sizeTypes.subList(0, sizeTypes.indexOf(size) + 1).contains(dir.getSize())) ||
                    (dir.getRatio() != null && !ratio.equals(dir.getRatio())) ||
                            (dir.getDensity() != null && !densityTypes.subList(0, densityTypes.indexOf(density) + 1)
                                        .contains(dir.getDensity())) ||
                                (dir.getNightMode() != null && !nightMode.equals(dir.getNightMode())) ||
                                    (dir.getAndroidVersion() != null && androidVersion < Integer.parseInt(dir.getAndroidVersion())) ||
                                        (dir.getZennovikVersion() != null && zennovikVersion < Integer.parseInt(dir.getZennovikVersion())))
                continue;
            candidates.add(dir);
        }
        // The sort is stable, so dirs with equal counts keep their listing order while the most
        // specific match comes first.
        return candidates.stream().sorted(Comparator.comparingInt(QualifierDir::getQualifierCount).reversed()).collect(Collectors.toList());
    }

    /**
     * The list holds a null element when no plain values directory exists.
     */
    public List<QualifierDir> getDefaultDir() {
        return Collections.singletonList(defaultDir);
    }

    /**
     * Read all 'values' dir from root path. these qualified dirs contains resources
     * @param rootPath path of project
     * @return List of the 'values' directories, empty if the root path cannot be listed
     */
    public static List<File> readValueDirectories(String rootPath)
            throws URISyntaxException {
        // listFiles gives null when the path is not a readable directory, and that case is turned
        // into an empty list.
        File[] listFiles = new File(rootPath)
                .listFiles();
        if (listFiles != null)
            return Arrays.stream(listFiles)
                    .filter(s -> s.isDirectory() && s.getName().startsWith("values"))
                    .collect(Collectors.toList());
        else
            return new ArrayList<>();
    }

    /**
     * Inner class, so each instance belongs to an enclosing QualifierManager; it holds one
     * directory's qualifiers as raw strings, null where the name has none.
     */
    public class QualifierDir {
        private String name;
        private String size;
        private String ratio;
        private String density;
        private String nightMode;
        private String androidVersion;
        private String zennovikVersion;
        /**
         * Number of recognized qualifier tokens, used to rank candidates.
         */
        private int qualifierCount;
        /**
         * Parsed XML documents keyed by file base name; AppBuilder looks resources up here by that
         * name plus an element id.
         */
        private Map<String, Document> files;

        public QualifierDir(String name) {
            this.name = name;
            this.files = new HashMap<>();
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public void setRatio(String ratio) {
            this.ratio = ratio;
        }

        public void setDensity(String density) {
            this.density = density;
        }

        public void setNightMode(String nightMode) {
            this.nightMode = nightMode;
        }

        public void setAndroidVersion(String androidVersion) {
            this.androidVersion = androidVersion;
        }

        public void setZennovikVersion(String zennovikVersion) {
            this.zennovikVersion = zennovikVersion;
        }

        public String getName() {
            return name;
        }

        public String getSize() {
            return size;
        }

        public String getRatio() {
            return ratio;
        }

        public String getDensity() {
            return density;
        }

        public String getNightMode() {
            return nightMode;
        }

        public String getAndroidVersion() {
            return androidVersion;
        }

        public String getZennovikVersion() {
            return zennovikVersion;
        }

        public int getQualifierCount() {
            return qualifierCount;
        }

        public void addQualifier() {
            qualifierCount++;
        }

        public Map<String, Document> getFiles() {
            return files;
        }

        public void setFiles(Map<String, Document> files) {
            this.files = files;
        }
    }

    /**
     * Reads the whole file into memory and decodes it with the given charset.
     */
    public static String readFile(String path, Charset encoding)
            throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, encoding);
    }
}
