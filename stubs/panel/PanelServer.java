/*
 * Stand-in for the online panel that runs apps for its signed-in developers: the two calls that
 * the program makes. A login with a username and a password gets a new token; test/view takes an
 * app only with a token that this panel issued, and prints it.
 *
 * java -cp zennovik.jar panel.PanelServer [port], 12999 by default, on 127.0.0.1.
 */
package panel;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PanelServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 12999;
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/user/login", exchange -> {
            JsonObject login = readJson(exchange);
            if (login == null || !login.has("username") || !login.has("password")) {
                respond(exchange, 400, "{\"error\":\"username and password required\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            System.out.println("Signed in " + login.get("username").getAsString());
            JsonObject answer = new JsonObject();
            answer.addProperty("token", token);
            respond(exchange, 200, answer.toString());
        });
        server.createContext("/api/developing/miniapp/test/view", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                respond(exchange, 401, "{\"error\":\"unauthorized\"}");
                return;
            }
            JsonObject app = readJson(exchange);
            if (app == null || !app.has("data")) {
                respond(exchange, 400, "{\"error\":\"data required\"}");
                return;
            }
            System.out.println("Running app:\n" + app.get("data").getAsString());
            respond(exchange, 200, "{}");
        });
        server.start();
        System.out.println("Panel listening on http://127.0.0.1:" + port);
    }

    private static JsonObject readJson(HttpExchange exchange) throws IOException {
        try {
            return JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException notJson) {
            return null;
        }
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(data);
        }
    }
}
