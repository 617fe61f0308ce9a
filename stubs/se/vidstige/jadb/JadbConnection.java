/*
 * Stand-in for the jadb library, which no registry reachable here serves: only the members that
 * the program calls. It asks the ADB server on 127.0.0.1:5037 for its devices in the ADB host
 * protocol.
 */
package se.vidstige.jadb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class JadbConnection {
    private static final int ADB_PORT = 5037;

    public List<JadbDevice> getDevices() throws IOException, JadbException {
        try (Socket socket = new Socket("127.0.0.1", ADB_PORT)) {
            String request = "host:devices";
            OutputStream output = socket.getOutputStream();
            output.write(String.format("%04x%s", request.length(), request).getBytes(StandardCharsets.UTF_8));
            output.flush();
            DataInputStream input = new DataInputStream(socket.getInputStream());
            String status = read(input, 4);
            String payload = read(input, Integer.parseInt(read(input, 4), 16));
            if (!status.equals("OKAY"))
                throw new JadbException("ADB server refused host:devices: " + payload);
            List<JadbDevice> devices = new ArrayList<>();
            // Each line is the serial and the state, split by a tab.
            for (String line : payload.split("\n")) {
                if (!line.isBlank())
                    devices.add(new JadbDevice(line.split("\t")[0]));
            }
            return devices;
        }
    }

    private static String read(DataInputStream input, int length) throws IOException {
        byte[] data = new byte[length];
        input.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }
}
