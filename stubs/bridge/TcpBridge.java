/*
 * Stand-in for the zennovik TCP bridge, the program that reaches phones over USB, and for the
 * devices behind it. It speaks the bridge's protocol on 127.0.0.1:12983: each message is a String
 * in Java object serialization, "type:payload". Its devices are serials given when it starts
 * (one by default); a device that takes an app logs a line, and does nothing else.
 *
 * java -jar zennovik-tcp-bridge.jar [serial ...] runs the bridge until a program sends it exit; it
 * writes what it does to zennovik-tcp-bridge.log beside the jar.
 */
package bridge;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TcpBridge {
    private static final int PORT = 12983;

    private final List<String> devices;
    /**
     * The connections that asked for logs, each with the serial it asked for, or * for all.
     */
    private final Map<ObjectOutputStream, String> logReceivers = new ConcurrentHashMap<>();

    private TcpBridge(List<String> devices) {
        this.devices = devices;
    }

    public static void main(String[] args) throws Exception {
        File jar = new File(TcpBridge.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        System.setOut(new PrintStream(new FileOutputStream(new File(jar.getParentFile(), "zennovik-tcp-bridge.log"), true), true));
        new TcpBridge(args.length == 0 ? List.of("emulator-5554") : List.of(args)).serve();
    }

    private void serve() throws IOException {
        ServerSocket server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        System.out.println("Bridge listening on " + PORT + ", devices " + devices);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> handle(socket)).start();
        }
    }

    private void handle(Socket socket) {
        ObjectOutputStream output = null;
        try (socket) {
            output = new ObjectOutputStream(socket.getOutputStream());
            output.flush();
            InputStream input = socket.getInputStream();
            while (true) {
                // The program writes each message with a new ObjectOutputStream, so each one
                // starts with its own stream header.
                ObjectInputStream messageInput = new ObjectInputStream(input);
                messageInput.setObjectInputFilter(info -> info.serialClass() == null ? ObjectInputFilter.Status.UNDECIDED
                        : info.serialClass() == String.class ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED);
                String message = (String) messageInput.readObject();
                int colon = message.indexOf(':');
                String type = message.substring(0, colon);
                String payload = message.substring(colon + 1);
                System.out.println("Received " + type);
                if (type.equals("devices")) {
                    send(output, "devices:" + String.join(",", devices));
                } else if (type.equals("handshake")) {
                    logReceivers.put(output, payload.endsWith(".log") ? payload.substring(0, payload.length() - 4) : "*");
                } else if (type.startsWith("app(") && type.endsWith(")")) {
                    String assets = URLDecoder.decode(type.substring(4, type.length() - 1), StandardCharsets.UTF_8);
                    for (String device : devices)
                        log(device, "took an app of " + payload.length() + " characters, assets at " + assets);
                } else if (type.equals("exit")) {
                    System.out.println("Exiting");
                    System.exit(0);
                }
            }
        } catch (EOFException closed) {
            // the program closed the connection
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            System.out.println("Connection dropped: " + e);
        } finally {
            if (output != null)
                logReceivers.remove(output);
        }
    }

    private void log(String device, String line) {
        System.out.println(device + ": " + line);
        logReceivers.forEach((output, serial) -> {
            if (serial.equals("*") || serial.equals(device))
                send(output, "log:" + device + ": " + line);
        });
    }

    private static void send(ObjectOutputStream output, String message) {
        synchronized (output) {
            try {
                output.writeUnshared(message);
                output.flush();
            } catch (IOException e) {
                System.out.println("Failed to send: " + e);
            }
        }
    }
}
