/*
 * Runs the "logs" command, which opens a log viewer and streams device logs into it. It first
 * starts an HTTP server that serves a local resources folder under /logs/, moving up one port each
 * time the port is taken. Next it starts the WebSocketIOServer singleton. Then it connects to the
 * bridge with a "log" listener and sends a handshake naming the device. Each received message is
 * printed and passed to LogStorage, which keeps it and broadcasts it to WebSocket clients.
 */
package ir.zennovik.options.logs;

import com.sun.net.httpserver.HttpServer;

import ir.zennovik.options.logs.socketio.WebSocketIOServer;
import ir.zennovik.options.run.platforms.usb.connection.SocketConnectionManager;
import ir.zennovik.options.run.platforms.usb.server.StaticFileServer;
import ir.zennovik.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class CLIlogOptions {
    /**
     * Starting HTTP port, raised by one on each bind failure; being static, a raised value carries
     * over to later calls.
     */
    private static int port = 12990;

    public static CommandLine getOptions(final CommandLineParser parser, final String[] args) {

        Options options = createOptions();

        CommandLine line = null;
        // Defaults to "*", so without -d the handshake reads "handshake:*.log"; with "-d abc" it
        // reads "handshake:abc.log".
        String device = "*";
        try {
            // parse the command line arguments
            line = parser.parse(options, args);
            if (line.hasOption("device")) {
                device = line.getOptionValue("device");
            }
        } catch (ParseException ex) {
            System.err.println("Failed to parse command line arguments");
            System.err.println(ex.toString());
            printLogsHelp();
            System.exit(1);
        }


        boolean creatingServer = true;
        // Retries until a bind succeeds, the folder is missing, or another IOException occurs; for
        // example, if 12990 is busy, the next try uses 12991.
        while (creatingServer)
            try {
                String resourceFolder = getResourcesFolder();
                if (resourceFolder != null) {
                    HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
                    // Serves the resources folder under the /logs/ context, with "index.html"
                    // given as the index file.
                    StaticFileServer.create(server, "/logs/", resourceFolder, "index.html");
                    server.start();
                    System.out.println("Log server created on http://127.0.0.1:" + port + "/logs/");
                    creatingServer = false;
                } else {
                    // With no resources folder the viewer page is not served, but the WebSocket
                    // server and bridge steps below still run.
                    creatingServer = false;
                    System.out.println("No resources folder found. Skipping file server creation.");
                }
            } catch (BindException e) {
                System.out.println("Port " + port + " is in use, trying port " + (++port));
            } catch (IOException e) {
                e.printStackTrace();
                creatingServer = false;
            }
        // Runs whether or not the HTTP server started.
        WebSocketIOServer.getInstance().run();

        try {
            SocketConnectionManager.getInstance().connectToBridge(true);
            // Each log message is echoed to stdout and then stored, and LogStorage also broadcasts
            // it to WebSocket clients.
            SocketConnectionManager.getInstance().setMessageReceiveListener("log", message -> {
                System.out.println(message);
                LogStorage.getInstance().addLog(message);

            });
            if (device != null) {
                SocketConnectionManager.getInstance().sendMessage("handshake:" + device + ".log");
            } else {
                SocketConnectionManager.getInstance().sendMessage("handshake:log");
            }

            System.out.println("Handshake sent");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return line;
    }

    /**
     * Returns the absolute path of the first existing candidate, checking the "resources" folder
     * beside the jar before a "resources" path relative to the working directory. It returns null
     * when neither exists. If the jar path throws URISyntaxException, paths stays empty and the
     * method returns null.
     */
    private static String getResourcesFolder() {
        String[] paths = new String[0];
        try {
            //noinspection ConstantConditions
            paths = new String[]{
                    PathUtils.getJarPath() + File.separator + "resources",
                    "resources"};
        } catch (URISyntaxException ignored) {

        }

        for (String path : paths) {
            File f = new File(path);
            if (f.exists()) {
                return f.getAbsolutePath();

            }
        }
        return null;

    }

    private static Options createOptions() {
        Options options = new Options();

        // Takes one argument, the device name put into the handshake.
        options.addOption("d", "device", true, "Select Device");

        return options;
    }

    private static void printLogsHelp() {
        Options options = createOptions();

        HelpFormatter formatter = new HelpFormatter();

        formatter.printHelp("logs", options, true);
    }


}
