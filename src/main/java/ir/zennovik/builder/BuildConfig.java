package ir.zennovik.builder;

import com.google.gson.JsonObject;

import org.apache.commons.cli.CommandLine;

public class BuildConfig {

    enum BuildType {debug, production}

    private BuildType type = BuildType.debug;
    private String filePath;
    private String rootPath;
    private String[] keyValues = null;
    private String[] variables = null;
    private JsonObject qualifiersJson;

    public static BuildConfig fromCommandLineArgs(CommandLine line) {
        BuildConfig config = new BuildConfig();
        if (line.hasOption("root"))
            config.setRootPath(line.getOptionValue("root"));
        if (line.hasOption("file"))
            config.setFilePath(line.getOptionValue("file"));
        if (line.hasOption("keyVal"))
            config.setKeyValues(line.getOptionValues("keyVal"));
        if (line.hasOption("variable"))
            config.setVariables(line.getOptionValues("variable"));
        if (line.hasOption("qualifier"))
            config.setQualifiers(line.getOptionValues("qualifier"));
        return config;
    }

    public BuildType getType() {
        return type;
    }

    public void setType(BuildType type) {
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        if (!rootPath.endsWith("/"))
            rootPath += "/";
        this.rootPath = rootPath;
    }

    public String[] getKeyValues() {
        return keyValues;
    }

    public void setKeyValues(String[] keyValues) {
        this.keyValues = keyValues;
    }

    public String[] getVariables() {
        return variables;
    }

    public void setVariables(String[] variables) {
        this.variables = variables;
    }

    public JsonObject getQualifiers() {
        return qualifiersJson;
    }

    public void setQualifiers(String[] qualifiers) {
        qualifiersJson = new JsonObject();
        for (String qualifier : qualifiers) {
                // As with the key-values, anything other than name:value is skipped.
                String[] split = qualifier.split(":");
                if (split.length == 2)
                    qualifiersJson.addProperty(split[0], split[1]);
        }
    }
}
