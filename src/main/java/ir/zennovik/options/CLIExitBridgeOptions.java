/*
 * Handles the "exit" command by parsing arguments against an empty option set and then sending the
 * "exit:" message to the bridge through SocketConnectionManager. A parse failure prints help and
 * exits with status 1 before any bridge contact. A connection or send IOException is only printed,
 * and the parsed line is still returned.
 */
package ir.zennovik.options;

import ir.zennovik.options.run.platforms.usb.connection.SocketConnectionManager;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CLIExitBridgeOptions {
    public static CommandLine getOptions(final CommandLineParser parser, final String[] args) {

        Options options = createOptions();

        CommandLine line = null;

        try {
            // parse the command line arguments
            line = parser.parse(options, args);

        } catch (ParseException ex) {
            System.err.println("Failed to parse command line arguments");
            System.err.println(ex.toString());
            printExitBridgeHelp();
            System.exit(1);
        }

        try {
            // The connection is opened here, just before the one message it carries.
            SocketConnectionManager.getInstance().connectToBridge(true);
            SocketConnectionManager.getInstance().sendMessage("exit:");
            // Printed once sendMessage returns; no reply from the bridge is awaited.
            System.out.println("Exit command sent");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return line;
    }

    private static Options createOptions() {
        Options options = new Options();
        return options;
    }

    private static void printExitBridgeHelp() {
        Options options = createOptions();

        HelpFormatter formatter = new HelpFormatter();

        formatter.printHelp("exit", options, true);
    }

}
