/*
 * Holds one process-wide SocketClient to the bridge inside a lazily created singleton and forwards
 * sends and listener changes to it. connectToBridge makes up to three connection attempts, 300 ms
 * apart. If they all fail and jcmd lists no bridge process, it launches the bridge jar from the
 * running jar's directory and tries again. It exits the JVM once too many launches have failed.
 * initialize or connectToBridge must run before the forwarding methods, which use the client it
 * creates.
 */
package ir.zennovik.options.run.platforms.usb.connection;

import ir.zennovik.utils.FileUtils;
import ir.zennovik.utils.PathUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

public class SocketConnectionManager {

    private static SocketConnectionManager instance = null;

    private SocketClient client;

    private int bridgeReconnectCount = 0;

    public static SocketConnectionManager getInstance() {
        if (instance == null) {
            instance = new SocketConnectionManager();
        }
        return instance;
    }

    private SocketConnectionManager() {
    }

    public static void initialize(boolean receiver) {
        // Each call replaces the held client with a newly connected one.
        getInstance().client = new SocketClient(receiver);
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void sendMessage(String message) throws IOException {
        client.sendMessage(message);
    }

    public void setMessageReceiveListener(String type, SocketClient.MessageReceiveListener listener) {
        client.setMessageReceiveListener(type, listener);
    }

    public void removeListener(String type) {
        client.removeListener(type);
    }

    public void connectToBridge(boolean isReceiver) throws IOException {

        //Try to connect first
        byte retryCount = 0;
        // Sleeps 300 ms only after a failed attempt and stops at the first success or after the
        // third try, so a full failure waits about 900 ms.
        do {
            initialize(isReceiver);
            retryCount++;
            if (!isConnected()) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } while (!isConnected() && retryCount < 3);
        //Run bridge and wait again
        // When a bridge is listed as running but the connection failed, the method returns still
        // unconnected.
        if (!isConnected()) {
            // bridgeReconnectCount is a field of the singleton, so it counts launches across
            // calls. It goes 0, 1, 2, 3, 4 over the first four launches, and the fifth launch
            // finds 4 > 3 and exits with status 1.
            if (!isBridgeRunning()) {
                try {
                    // Started with the JRE path from FileUtils, with the jar directory as its
                    // working directory.
                    Process process = Runtime.getRuntime().exec(new String[]{FileUtils.getJavaJrePath(), "-jar", getJarDirectory() + File.separator + "zennovik-tcp-bridge.jar"}, null, getJarDirectory());
                    // The bridge is a server and keeps running: one still up after 3 s is taken as
                    // started. Its output is read only when it exits by then.
                    if (process.waitFor(3, TimeUnit.SECONDS)) {
                        int exitCode = process.exitValue();
                        System.out.println("Bridge exited with code " + exitCode);
                        System.err.println(new String(process.getInputStream().readAllBytes()));
                        System.err.println(new String(process.getErrorStream().readAllBytes()));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (bridgeReconnectCount > 3) {
                    System.out.println("Cannot run and connect to bridge!");
                    System.exit(1);
                }
                bridgeReconnectCount++;
                connectToBridge(isReceiver);
            }
        }
    }

    private File getJarDirectory() {
        try {
            return new File(PathUtils.getJarPath());
        } catch (URISyntaxException e) {
            // Falls back to the current directory when the jar path is not a valid URI.
            return new File(".");
        }
    }

    private boolean isBridgeRunning() throws IOException {
        Runtime rt = Runtime.getRuntime();
        // Lists the running JVMs with jcmd -l and answers true as soon as a line names the bridge.
        // Stderr is printed only when no line matches, after stdout has been read to its end.
        Process proc = rt.exec("jcmd -l");
// Read the output from the command if any
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));

// Read any errors from the attempted command
        BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
        String s;
        while ((s = stdInput.readLine()) != null) {
            if (s.contains("zennovik-tcp-bridge")) {
                proc.destroy();
                return true;
            }
        }

        // Print any errors from the command
        while ((s = stdError.readLine()) != null) {
            System.out.println(s);
        }
        proc.destroy();
        return false;
    }
}
