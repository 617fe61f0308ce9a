/*
 * These tests share one bridge started in @BeforeAll, so @Order runs them in sequence: devices,
 * then run with its asset server, then logs through the socket.io page, then exit-bridge, which
 * stops the bridge. Each test drives the program's main through Cli and checks what it prints or
 * what a bridge log client receives. emulator-5554 is the one device the bridge lists when it is
 * started without serials.
 */
package ir.zennovik;

import ir.zennovik.options.run.platforms.usb.connection.SocketClient;
import ir.zennovik.options.run.platforms.usb.connection.SocketConnectionManager;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The actions that go through the bridge, which the program starts from target/ as it does beside
 * its jar; exit-bridge stops it last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BridgeJobsTest {

    @BeforeAll
    @Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    static void startBridge() throws IOException {
        // SEPARATE_THREAD lets the timeout abandon a start that hangs, so the class fails instead
        // of blocking forever.
        SocketConnectionManager.getInstance().connectToBridge(true);
    }

    /**
     * Joins the bridge as the log page's program does and keeps the log lines it gets.
     */
    private static List<String> bridgeLogs() {
        // The client's listener adds lines from its own thread while the test reads them, hence a
        // thread-safe list.
        List<String> logs = new CopyOnWriteArrayList<>();
        SocketClient client = new SocketClient(true);
        client.setMessageReceiveListener("log", logs::add);
        try {
            // The bridge strips ".log" from the payload, which leaves "*": this client then gets
            // log lines from every device.
            client.sendMessage("handshake:*.log");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return logs;
    }

    @Test
    @Order(1)
    void devicesAsksTheBridgeWhenNoAdbServerAnswers() {
        try (Cli cli = new Cli("devices")) {
            // No ADB server answers on 5037 here, so the list comes from the bridge's reply,
            // "devices:" followed by the serials.
            assertTrue(cli.printed().contains("devices:emulator-5554\n"), cli.printed());
        }
    }

    @Test
    @Order(2)
    void runSendsTheAppAndServesAssetsUntilExit(@TempDir Path dir) throws Exception {
        // The listener is joined before run starts, so the bridge's line about taking the app
        // cannot be missed.
        List<String> logs = bridgeLogs();
        PipedOutputStream typed = new PipedOutputStream();
        InputStream stdin = System.in;
        // A pipe stands in for the keyboard so the test can type commands to run; finally restores
        // the real System.in.
        System.setIn(new PipedInputStream(typed));
        Path out = dir.resolve("out.xml");
        // run returns once exit is typed, so it has a thread of its own.
        Thread run = new Thread(() -> new Cli("run", "-f", Cli.APP, "-r", Cli.ROOT, "-o", out.toString()).close());
        run.start();
        try {
            Cli.await("the device took the app", () -> !logs.isEmpty());
            String code = Files.readString(out);
            // The bridge reports payload.length(). The count therefore matches only if the app it
            // was sent is exactly the code written to out.xml.
            String prefix = "log:emulator-5554: took an app of " + code.length() + " characters, assets at ";
            assertTrue(logs.get(0).startsWith(prefix + "http://127.0.0.1:"), logs.toString());
            // Whatever follows the prefix is the asset base URL, and hello.txt must exist under
            // the folder it serves.
            URL asset = new URL(logs.get(0).substring(prefix.length()) + "hello.txt");
            assertEquals("hello asset\n", new String(asset.openStream().readAllBytes(), StandardCharsets.UTF_8));
            // A line other than exit must leave the asset server up; the 300 ms sleep gives run
            // time to read the line first.
            typed.write("hello\n".getBytes());
            typed.flush();
            Thread.sleep(300);
            assertEquals("hello asset\n", new String(asset.openStream().readAllBytes(), StandardCharsets.UTF_8));
            typed.write("exit\n".getBytes());
            typed.flush();
            // Once exit is read, the server closes, and opening the URL fails with an IOException.
            Cli.await("the asset server stopped", () -> {
                try {
                    asset.openStream().close();
                    return false;
                } catch (IOException stopped) {
                    return true;
                }
            });
            // The join only bounds the wait; the test does not check that the thread ended.
            run.join(10_000);
        } finally {
            typed.close();
            System.setIn(stdin);
        }
    }

    @Test
    @Order(3)
    void logsPrintsBridgeLinesAndSendsThemToThePage() throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        try (Cli cli = new Cli("logs")) {
            // The log page is served over HTTP on 12990 and must load the socket.io client.
            String page = new String(new URL("http://127.0.0.1:12990/logs/").openStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page.contains("socket.io"), page);
            // The client speaks engine.io 4 directly. It answers the open packet "0…" with "40" to
            // join the root namespace, and records every other packet.
            WebSocketClient browser = new WebSocketClient(new URI("ws://127.0.0.1:12989/socket.io/?EIO=4&transport=websocket")) {
                public void onOpen(ServerHandshake handshake) {
                }

                public void onMessage(String packet) {
                    if (packet.startsWith("0"))
                        send("40");
                    else
                        events.add(packet);
                }

                public void onClose(int code, String reason, boolean remote) {
                }

                public void onError(Exception ex) {
                }
            };
            Cli.await("the socket server listens", () -> cli.printed().contains("Log socket server listening"));
            browser.connectBlocking();
            // The server confirms the join with a packet starting "40".
            Cli.await("the page joined", () -> events.stream().anyMatch(e -> e.startsWith("40")));
            // The line may come while the run's own capture is in place: look in both.
            Cli run = new Cli("run", "-f", Cli.APP, "-r", Cli.ROOT, "--no-file-server");
            run.close();
            // 42 marks a socket.io event; the line keeps the bridge's "log:" prefix inside the
            // payload.
            Cli.await("the page got the log", () -> events.stream().anyMatch(e -> e.startsWith("42[\"log\",\"log:emulator-5554: took an app")));
            String printed = cli.printed() + run.printed();
            assertTrue(printed.contains("\nlog:emulator-5554: took an app"), printed);
            browser.close();
        }
    }

    @Test
    @Order(4)
    void exitBridgeStopsTheBridge() throws Exception {
        try (Cli cli = new Cli("exit-bridge")) {
            assertTrue(cli.printed().contains("Exit command sent"), cli.printed());
        }
        Cli.await("the bridge stopped", () -> {
            // The bridge listens on 12983. A refused connection means it has exited.
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), 12983)) {
                return false;
            } catch (IOException stopped) {
                return true;
            }
        });
        assertThrows(IOException.class, () -> new Socket(InetAddress.getLoopbackAddress(), 12983).close());
    }
}
