/*
 * Handles the "devices" command, which prints connected device serials. It first asks the local
 * ADB server through the jadb library. If that call fails with IOException or JadbException, it
 * falls back to the bridge reached through SocketConnectionManager. For the bridge it connects,
 * registers a one-shot "devices" listener, sends the "devices:" request and waits up to one second
 * for the reply. The listener must be registered before the request is sent, or an early reply
 * could go unheard.
 */
package ir.zennovik.options;

import ir.zennovik.options.run.platforms.usb.connection.SocketConnectionManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import se.vidstige.jadb.JadbConnection;
import se.vidstige.jadb.JadbDevice;
import se.vidstige.jadb.JadbException;

public class CLIDevicesOptions {
    public static CommandLine getOptions(final CommandLineParser parser, final String[] args) {

        Options options = createOptions();

        CommandLine line = null;

        // One-slot queue that hands the single bridge reply from the listener to this method's
        // timed poll.
        BlockingQueue<String> queue = new LinkedBlockingDeque<>(1);

        try {
            // parse the command line arguments
            line = parser.parse(options, args);

        } catch (ParseException ex) {
            System.err.println("Failed to parse command line arguments");
            System.err.println(ex.toString());
            printDevicesHelp();
            System.exit(1);
        }

        try {
            JadbConnection jadb = new JadbConnection();
            List<JadbDevice> devices = jadb.getDevices();

            for (JadbDevice device : devices) {
                System.out.println("device: " + device.getSerial());
            }
        } catch (IOException | JadbException e) {
            try {
                // The fallback runs only when the ADB query threw, so bridge output replaces the
                // per-device lines.
                SocketConnectionManager.getInstance().connectToBridge(true);
                SocketConnectionManager.getInstance().setMessageReceiveListener("devices", message -> {
                    try {
                        queue.put(message);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    // Unregisters the listener after its first reply, so later "devices" messages
                    // are not queued.
                    SocketConnectionManager.getInstance().removeListener("devices");
                });
                SocketConnectionManager.getInstance().sendMessage("devices:");
                // Waits at most one second; if no reply arrives, poll returns null and println
                // prints "null".
                String devices = queue.poll(1, TimeUnit.SECONDS);
                System.out.println(devices);
            } catch (IOException | InterruptedException ex) {
                ex.printStackTrace();
            }
        }

        // A parse failure has already ended the JVM, so line is non-null here even if device
        // listing failed.
        return line;
    }

    private static Options createOptions() {
        Options options = new Options();
        return options;
    }

    private static void printDevicesHelp() {
        Options options = createOptions();

        HelpFormatter formatter = new HelpFormatter();

        formatter.printHelp("devices", options, true);
    }

}
