/*
 * Runs the "run" command, which builds the app from command-line settings and launches it. The
 * parsed line becomes a BuildConfig, then AppBuilder produces the app code as a string, which is
 * optionally written to the -o file. The code then goes to OnlineRunPlatform when -pl is "online"
 * in any letter case, and to USBRunPlatform in every other case. Errors are reported by kind, and
 * only a parse failure ends the JVM.
 */
package ir.zennovik.options.run;

import ir.zennovik.builder.AppBuilder;
import ir.zennovik.builder.BuildConfig;
import ir.zennovik.exceptions.UnspecifiedAuthMethodException;
import ir.zennovik.options.run.platforms.online.OnlineRunConfig;
import ir.zennovik.options.run.platforms.online.OnlineRunPlatform;
import ir.zennovik.options.run.platforms.usb.USBRunConfig;
import ir.zennovik.options.run.platforms.usb.USBRunPlatform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CLIRunOptions {
    public static CommandLine getOptions(final CommandLineParser parser, final String[] args) {

        Options options = createOptions();

        CommandLine line = null;

        try {
            // parse the command line arguments
            line = parser.parse(options, args);

            // Build settings come from the same parsed line that later selects the platform.
            BuildConfig buildConfig = BuildConfig.fromCommandLineArgs(line);

            AppBuilder builder = new AppBuilder(buildConfig);
            String code = builder.buildAppCode();
            // The file is written before the run starts, so it exists even if running fails;
            // Files.writeString creates or overwrites it.
            if (line.hasOption("out"))
                Files.writeString(Path.of(line.getOptionValue("out")), code);

            // A missing -pl or any value other than "online", such as "foo", falls through to USB.
            if (line.hasOption("platform") && line.getOptionValue("platform").equalsIgnoreCase("online")) { // On Online
                OnlineRunConfig runConfig = OnlineRunConfig.fromCommandLineArgs(line);

                OnlineRunPlatform runPlatform = new OnlineRunPlatform(runConfig);

                runPlatform.run(code);
            } else { // On USB
                // USB settings such as adb-path and debug are read from the same parsed line.
                USBRunConfig runConfig = USBRunConfig.fromCommandLineArgs(line);

                USBRunPlatform runPlatform = new USBRunPlatform(runConfig);

                runPlatform.run(code);
            }
        } catch (ParseException ex) {
            System.err.println("Failed to parse command line arguments");
            System.err.println(ex.toString());
            printAppRunHelp();
            System.exit(1);
        } catch (IOException e) {
            // The IOException may come from writing the output file or from either run platform,
            // and its details are not printed.
            System.err.println("IO Exception happened");
        } catch (UnspecifiedAuthMethodException e) {
            System.err.println("Failed to Authenticate");
        } catch (Exception e) {
            // Catches any other failure, including runtime exceptions from the builder or
            // platforms, printing only its message, which may be "null".
            System.err.println(e.getMessage());
        }
        return line;
    }

    private static Options createOptions() {
        Options options = new Options();

        // The value is compared case-insensitively against "online" in getOptions.
        options.addOption("pl", "platform", true, "Platform to run app on (online, usb");
        options.addOption("f", "file", true, "File name to load  XML from");

        options.addOption("t", "token", true, "token");

        options.addOption("u", "username", true, "username");
        options.addOption("p", "password", true, "password");
        options.addOption("r", "root", true, "root of resources");

        options.addOption("k", "keyVal", true, "Key value to replace");
        options.addOption("v", "variable", true, "Add a variable to the end of the file");
        options.addOption("q", "qualifier", true, "Add qualifiers");
        options.addOption("o", "out", true, "Output to a file");

        // Run Options
        options.addOption("d", "debug", false, "Enable debugger");
        options.addOption("adb", "adb-path", true, "Path to Android ADB.");
        // Has no short form, so it can be given only as --no-file-server.
        options.addOption(null, "no-file-server", false, "disable file server");


        return options;

    }

    private static void printAppRunHelp() {
        Options options = createOptions();

        HelpFormatter formatter = new HelpFormatter();

        formatter.printHelp("run", options, true);
    }

}
