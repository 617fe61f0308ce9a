/*
 * Holds the chosen run platform, parsed from the "platform" command-line option. A static factory,
 * a protected constructor for subclasses and a no-argument constructor are provided; the first two
 * use the same parsing. When the option is absent, platform stays null.
 */
package ir.zennovik.options.run;

import org.apache.commons.cli.CommandLine;

public class RunConfig {
    private RunPlatforms platform;


    public static RunConfig fromCommandLineArgs(CommandLine commandLine) {
        RunConfig config = new RunConfig();

        if(commandLine.hasOption("platform")){
            config.setPlatform(commandLine.getOptionValue("platform"));

        }
        return config;
    }


    /**
     * Lets subclasses fill the platform from the command line, using the same rule as
     * fromCommandLineArgs.
     */
    protected RunConfig(CommandLine commandLine) {

        if(commandLine.hasOption("platform")){
            setPlatform(commandLine.getOptionValue("platform"));

        }

    }

    public RunConfig() {

    }

    /**
     * Converts the given platform name to the matching enum value.
     *
     * @param platform the selected platform
     */
    public void setPlatform(String platform) {
        // A blank value such as "" or "  " selects online, while any other value besides "usb"
        // throws, for example "USB" selects usb and "wifi" throws. A null argument fails the
        // equalsIgnoreCase check and then throws NullPointerException at isBlank.
        if ("online".equalsIgnoreCase(platform) || platform.isBlank()) {
            this.platform = RunPlatforms.online;
        } else if ("usb".equalsIgnoreCase(platform)) {
            this.platform = RunPlatforms.usb;
        } else {
            throw new RuntimeException("Unknown run platform " + platform + ".");
        }
    }

    public void setPlatform(RunPlatforms platform) {
        this.platform = platform;
    }


    /**
     * Package-private, so code outside this package can use the string setter but cannot name
     * these constants.
     */
    enum RunPlatforms {
        online, usb
    }

}
