/*
 * One thread answers a single request on the ADB port 5037 with a fixed device list, and the test
 * checks that devices prints each serial on its own line.
 */
package ir.zennovik;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class DevicesTest {

    @Test
    void devicesListsWhatTheAdbServerLists() throws Exception {
        // Answers one host:devices request as an ADB server does.
        try (ServerSocket adb = new ServerSocket(5037, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket client = adb.accept()) {
                    // The request is four hex digits of length, then the command: "000c" +
                    // "host:devices" is 4 + 12 = 16 bytes.
                    byte[] request = new byte[16];
                    new DataInputStream(client.getInputStream()).readFully(request);
                    String list = "serial-1\tdevice\n127.0.0.1:5555\toffline\n";
                    if (new String(request, StandardCharsets.UTF_8).equals("000chost:devices"))
                        client.getOutputStream().write(String.format("OKAY%04x%s", list.length(), list).getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            });
            server.start();
            try (Cli cli = new Cli("devices")) {
                assertTrue(cli.printed().contains("device: serial-1\ndevice: 127.0.0.1:5555\n"), cli.printed());
            }
        }
    }
}
