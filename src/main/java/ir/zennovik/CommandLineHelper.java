/*
 * Parses command-line arguments by dispatching on the first argument, the action name, to that
 * action's option parser. run, devices, logs and exit-bridge each hand the whole argument array to
 * their own options class. build and debug are recognized but yield no parsed line. Anything else,
 * or no arguments at all, prints the list of actions.
 */
package ir.zennovik;

import ir.zennovik.options.CLIDevicesOptions;
import ir.zennovik.options.CLIExitBridgeOptions;
import ir.zennovik.options.logs.CLIlogOptions;
import ir.zennovik.options.run.CLIRunOptions;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;

public class CommandLineHelper {

    private static CommandLineHelper INSTANCE = null;

    public static CommandLineHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CommandLineHelper();
        }
        return INSTANCE;
    }

    /**
     * Returns null when args is null or empty, when the action is build or debug, and when the
     * action is unknown, so callers must check for null.
     */
    public CommandLine parseArguments(String[] args) {
        if (args == null || args.length == 0) {
            printHelp();
            return null;
        }
        CommandLineParser parser = new DefaultParser();
        // Matching ignores case, so "RUN" also selects the run options.
        if ("run".equalsIgnoreCase(args[0])) {
            return CLIRunOptions.getOptions(parser, args);
        } else if ("devices".equalsIgnoreCase(args[0])) {
            return CLIDevicesOptions.getOptions(parser, args);
        } else if ("logs".equalsIgnoreCase(args[0])) {
            return CLIlogOptions.getOptions(parser, args);
        } else if ("exit-bridge".equalsIgnoreCase(args[0])) {
            return CLIExitBridgeOptions.getOptions(parser, args);
        } else if ("build".equalsIgnoreCase(args[0]) || "debug".equalsIgnoreCase(args[0])) {
            // known actions without options to parse here
        } else {
            printHelp();
        }
        return null;
    }

    private void printHelp() {
        System.out.println("you must specify one of the actions below");
        System.out.println("run, build, debug, devices, logs, exit-bridge");
    }

}
