/*
 * Handles the "bundle" command-line step by parsing the arguments against an option set that
 * defines no options and returning the parsed result. On a ParseException it prints the error and
 * a usage summary, then ends the JVM with status 1.
 */
package ir.zennovik.options;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CLIBundleOptions {
    /**
     * Returns the parsed CommandLine, which is never null on return because the failure path calls
     * System.exit.
     */
    public static CommandLine getOptions(final CommandLineParser parser, final String[] args) {

        Options options = createOptions();

        CommandLine line = null;

        try {
            // parse the command line arguments
            line = parser.parse(options, args);

            if (line.hasOption("token")) {
            }
        } catch (ParseException ex) {
            System.err.println("Failed to parse command line arguments");
            System.err.println(ex.toString());
            printAppBundleHelp();
            System.exit(1);
        }

        return line;
    }

    /**
     * No options are defined, so the help output lists none.
     */
    private static Options createOptions() {
        Options options = new Options();

        return options;

    }

    private static void printAppBundleHelp() {
        Options options = createOptions();

        HelpFormatter formatter = new HelpFormatter();

        formatter.printHelp("bundle", options, true);
    }

}
