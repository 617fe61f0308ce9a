package ir.zennovik.options.run.platforms.usb.connection;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class SocketClient {
    private Socket socket;
    private boolean working = true;
    private int PORT = 12983;
    private Map<String, MessageReceiveListener> listeners = new HashMap<>();


    public SocketClient(boolean receiver) {
        connect(PORT);
        if (socket != null && socket.isConnected()) {
            // A daemon, so a finished action does not wait on the open connection.
            Thread reader = new Thread(() -> {
                String text = null;
                try {
                    ObjectInputStream dataInput = new ObjectInputStream(socket.getInputStream());
                    // Only String objects may be deserialized; any other class is rejected, so
                    // readObject throws an InvalidClassException, an IOException, and the reader
                    // stops.
                    dataInput.setObjectInputFilter(info -> {
                        Class<?> clazz = info.serialClass();
                        if (clazz == null) {
                            return ObjectInputFilter.Status.UNDECIDED;
                        }
                        return clazz == String.class ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
                    });
                    do {
                        text = (String) dataInput.readObject();
                        // The message "app(x):code" has type "app(x)". A message with no listener
                        // for its type is dropped. Text with no colon makes indexOf return -1, so
                        // substring throws and the reader thread ends.
                        String type = text.substring(0, text.indexOf(":"));
                        if (listeners.containsKey(type)) {
                            listeners.get(type).received(text);
                        }
                    } while (socket.isConnected());
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            });
            reader.setDaemon(true);
            reader.start();
        }
    }

    public void connect(int port) {
        try {
            // A failed connection only prints a hint; socket stays null in a new client, and
            // isConnected then reports false.
            socket = new Socket("127.0.0.1", port);
        } catch (IOException e) {
            System.out.println("failed to create socket, is zennovik bridge running?");
        }
        if (socket != null && socket.isConnected()) {
            System.out.println("connected to bridge");
        }

    }

    public void setMessageReceiveListener(String type, MessageReceiveListener listener) {
        listeners.put(type, listener);
    }

    public void removeListener(String type) {
        listeners.remove(type);
    }

    public void sendMessage(String message) throws IOException {
        try {
            OutputStream output = socket.getOutputStream();
            ObjectOutputStream objectOutput = new ObjectOutputStream(output);
            objectOutput.writeObject(message);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    public interface MessageReceiveListener {
        void received(String message);
    }
}
