/*
 * Runs a socket.io server on port 12989 by feeding Java-WebSocket connections into an engine.io
 * server. onOpen wraps each new connection in a WebSocketAdapter, stores it as the connection's
 * attachment and hands it to engineIoServer. The later close, message and error callbacks find
 * that adapter through the attachment and pass the events on to engine.io. Clients reach it only
 * as WebSockets, so they connect with transport=websocket, as the logs test does. getInstance
 * creates the single instance on first use, and nothing listens until run is called.
 */
package ir.zennovik.options.logs.socketio;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoWebSocket;
import io.socket.parseqs.ParseQS;
import io.socket.socketio.server.SocketIoNamespace;
import io.socket.socketio.server.SocketIoServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * The socket.io server that the log page connects to, at ws://host:12989/socket.io/. Each log
 * line is sent to every connected page as a "log" event.
 */
public class WebSocketIOServer {
    /**
     * The log page connects to this port.
     */
    private static final int PORT = 12989;
    private static WebSocketIOServer instance = null;

    private final EngineIoServer engineIoServer = new EngineIoServer();
    /**
     * The socket.io layer wraps engineIoServer, so each engine.io socket that handleWebSocket
     * creates becomes a client here. A page joins this root namespace by sending the packet "40".
     */
    private final SocketIoNamespace namespace = new SocketIoServer(engineIoServer).namespace("/");
    /**
     * Field initializers run in order, so engineIoServer already exists when these callbacks use
     * it. Building the server does not bind the port; run does.
     */
    private final WebSocketServer webSocketServer = new WebSocketServer(new InetSocketAddress(PORT)) {
        {
            // Lets a new log server take the port while the last one's connections linger.
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // The adapter copies the query and headers out of the handshake now, because engine.io
            // asks for them when it takes the socket.
            WebSocketAdapter adapter = new WebSocketAdapter(conn, handshake);
            conn.setAttachment(adapter);
            // From here engine.io sends its open packet, starting with "0", back through
            // adapter.write.
            engineIoServer.handleWebSocket(adapter);
        }

        // Emitting "close" on the adapter lets engine.io drop the socket that belongs to this
        // connection.
        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            ((WebSocketAdapter) conn.getAttachment()).emit("close");
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            ((WebSocketAdapter) conn.getAttachment()).emit("message", message);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            // Java-WebSocket reports errors of the server itself, such as failing to bind the
            // port, with a null connection. Those errors, and errors on a connection without an
            // adapter, are only printed.
            if (conn == null || conn.getAttachment() == null)
                System.out.println("Log socket server failed: " + ex.getMessage());
            else
                ((WebSocketAdapter) conn.getAttachment()).emit("error", "websocket error", String.valueOf(ex.getMessage()));
        }

        @Override
        public void onStart() {
            // BridgeJobsTest waits for this exact text before it connects, so changing the wording
            // breaks that test.
            System.out.println("Log socket server listening on port " + PORT);
        }
    };

    public static WebSocketIOServer getInstance() {
        if (instance == null) {
            instance = new WebSocketIOServer();
        }
        return instance;
    }

    private WebSocketIOServer() {
    }

    /**
     * Starts listening in the background and returns.
     */
    public void run() {
        webSocketServer.start();
    }

    /**
     * Pages receive this as the packet 42["log",message], which is the form the logs test matches.
     */
    public void broadCastMessage(String message) {
        namespace.broadcast(null, "log", message);
    }

    /**
     * Hands a Java-WebSocket connection to the engine.io server.
     */
    private static class WebSocketAdapter extends EngineIoWebSocket {
        private final WebSocket conn;
        private final Map<String, String> query;
        private final Map<String, List<String>> headers = new HashMap<>();

        WebSocketAdapter(WebSocket conn, ClientHandshake handshake) {
            this.conn = conn;
            String resource = handshake.getResourceDescriptor();
            // Only the text after the first '?' is parsed. For example,
            // "/socket.io/?EIO=4&transport=websocket" gives {EIO=4, transport=websocket}, and a
            // path without '?' gives an empty map.
            query = ParseQS.decode(resource.contains("?") ? resource.substring(resource.indexOf('?') + 1) : "");
            // Each header is kept as a one-element list holding the value the handshake returns
            // for that name.
            handshake.iterateHttpFields().forEachRemaining(name -> headers.put(name, List.of(handshake.getFieldValue(name))));
        }

        @Override
        public Map<String, String> getQuery() {
            return query;
        }

        @Override
        public Map<String, List<String>> getConnectionHeaders() {
            return headers;
        }

        @Override
        public void write(String data) {
            // Strings go out as text frames and byte arrays as binary frames, as engine.io chose
            // them.
            conn.send(data);
        }

        @Override
        public void write(byte[] data) {
            conn.send(data);
        }

        @Override
        public void close() {
            conn.close();
        }
    }
}
