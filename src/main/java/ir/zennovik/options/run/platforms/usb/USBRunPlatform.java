/*
 * Runs code on a device through a local bridge. Unless turned off, it first starts an HTTP server
 * for the assets folder beside the root path. It then connects to the bridge and sends one message
 * holding the URL-encoded asset address and the code. With a server running, it keeps serving
 * until the user types exit or standard input ends, then stops the server. The work runs on its
 * own thread, which run joins, so run returns only when that thread has finished.
 */
package ir.zennovik.options.run.platforms.usb;

import com.sun.net.httpserver.HttpServer;

import ir.zennovik.options.run.RunConfig;
import ir.zennovik.options.run.platforms.ZennovikRunPlatform;
import ir.zennovik.options.run.platforms.usb.connection.SocketConnectionManager;
import ir.zennovik.options.run.platforms.usb.server.StaticFileServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public class USBRunPlatform extends ZennovikRunPlatform {

    public USBRunPlatform(RunConfig config) {
        super(config);
    }

    @Override
    public void run(String code) throws Exception {
        Thread t = new Thread(() -> {
            runInThread(code);
        });
        t.start();
        t.join();
    }

    /**
     * Starting port; each failed bind moves it up by one, and the bound value is the one put in
     * the URL. As a field it carries over, so a later run on the same instance starts from the
     * last bound port.
     */
    private int port = 12970;

    private void runInThread(String code) {
        try {
            HttpServer httpServer = null;
            if (!getConfig().getNoFileServer()) {
                boolean serverConnected = false;
                // Retries with no limit, one port higher each time: if 12970 and 12971 are both
                // taken, the server ends up on 12972. Only a BindException retries; any other
                // IOException ends runInThread through the outer catch.
                while (!serverConnected) {
                    try {
                        httpServer = HttpServer.create(new InetSocketAddress(port), 0);
                        // The root path's absolute parent is used: a root of "app/main.xml" serves
                        // the folder "app/assets" under /assets/.
                        Path assetsPath = Path.of(getConfig().getRootPath()).toAbsolutePath().getParent();
                        StaticFileServer.create(httpServer, "/assets/", assetsPath.toString() + File.separator + "assets", "");
                        httpServer.start();
                        System.out.println("Hosting file server on http://127.0.0.1:" + port + "/assets/");
                        serverConnected = true;
                    } catch (BindException e) {
                        System.out.println("Failed to bind to port " + port + ". trying " + (port + 1));
                        port++;
                    }
                }
            }
            SocketConnectionManager.getInstance().connectToBridge(false);
            String url = URLEncoder.encode("http://127.0.0.1:" + port + "/assets/", StandardCharsets.UTF_8);
            SocketConnectionManager.getInstance().sendMessage("app(" + url + "):" + code);
            System.out.println("Run command sent");
            if (getConfig().getNoFileServer()) {
                return;
            }

            // Reads up to 20 bytes at a time. The loop ends only when a single read, once trimmed,
            // equals exit: "exit\n" stops it, but exit split across two reads, or sent along with
            // other text, does not.
            byte[] readingCommand = new byte[20];
            boolean exit = false;

            // Serves the assets until exit is typed, or the input ends.
            do {
                int read = System.in.read(readingCommand);
                if (read < 0 || new String(readingCommand, 0, read, StandardCharsets.UTF_8).trim().equals("exit")) {
                    exit = true;
                }
            } while (!exit);
            httpServer.stop(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getAdbPath() {
        return getConfig().getAdbPath() == null ? "adb" : getConfig().getAdbPath();
    }

    @Override
    public USBRunConfig getConfig() {
        return (USBRunConfig) super.getConfig();
    }
}
