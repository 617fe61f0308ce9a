/*
 * Registers an HttpServer handler that maps the part of the request path after a context to a file
 * under one folder. It answers with that file's bytes and a content type guessed from the file
 * name. The folder is resolved once, when create is called. Each request reads its file again.
 */
package ir.zennovik.options.run.platforms.usb.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Serves the files under a folder at a context of an HttpServer.
 */
public class StaticFileServer {

    /**
     * A request for the context itself gets defaultFile, when one is given; a missing file is a
     * 404.
     */
    public static void create(HttpServer server, String context, String folder, String defaultFile) {
        Path root = Path.of(folder).toAbsolutePath().normalize();
        server.createContext(context, exchange -> {
            // The path comes decoded from the URI. For example, context "/assets/" and request
            // "/assets/img/a.png" give "img/a.png".
            String name = exchange.getRequestURI().getPath().substring(context.length());
            if (name.isEmpty())
                name = defaultFile;
            Path file = root.resolve(name).normalize();
            // Normalizing before startsWith makes a name such as "../x.txt" resolve outside root
            // and get a 404. A folder also gets a 404.
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                send(exchange, 404, "Not found".getBytes(), "text/plain");
                return;
            }
            // A name with no known extension gives null, so it is sent as
            // application/octet-stream.
            String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
            send(exchange, 200, Files.readAllBytes(file), type == null ? "application/octet-stream" : type);
        });
    }

    /**
     * The exact body length is sent first. Closing the body stream then ends the exchange.
     */
    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
