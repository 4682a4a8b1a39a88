// Stand-in for the helper-app server's push_native_subscribe.php, which can't be had here:
// it listens on 127.0.0.1 only and keeps the subscriptions that are posted to it.
package helperapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushSubscribeServer {
    private static final String PATH = "/push_native_subscribe.php";
    private final List<JSONObject> subscriptions = new ArrayList<>();
    private final HttpServer server;

    public PushSubscribeServer(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public synchronized List<JSONObject> subscriptions() {
        return new ArrayList<>(subscriptions);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer = "{\"ok\":true}";
        try {
            final JSONObject subscription = new JSONObject(body);
            if (subscription.optString("token").isEmpty()) {
                status = 400;
                answer = "{\"error\":\"token missing\"}";
            } else {
                synchronized (this) {
                    subscriptions.add(subscription);
                }
            }
        } catch (JSONException ex) {
            status = 400;
            answer = "{\"error\":\"body is not JSON\"}";
        }
        final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
