// Stand-in for the outside sign-in service the WeChat login plug-in calls (not the real service): plain HTTP on a free local port, a token endpoint and a phone endpoint.
package outside;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * POST /token with {"client_secret", "accountId", ...} gives {"errorCode":"0","data":{"access_token"}} when the secret
 * and account are its own; POST /phone with the header access_token and {"uuid"} gives {"errorCode":"0","data":phone}
 * for a token it gave and a uuid in its table. Any other request gets a non-zero errorCode and no data.
 */
public final class SignInServer implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String secret;

    private final String accountId;

    private final Map<String, String> phones;

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private final HttpServer server;

    public SignInServer(String secret, String accountId, Map<String, String> phones) throws IOException {
        this.secret = secret;
        this.accountId = accountId;
        this.phones = phones;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/token", this::token);
        server.createContext("/phone", this::phone);
        server.start();
    }

    /** The URL of one of its endpoints ("/token" or "/phone"). */
    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private void token(HttpExchange exchange) throws IOException {
        JsonNode request = MAPPER.readTree(exchange.getRequestBody());
        if (!secret.equals(request.path("client_secret").asText()) || !accountId.equals(request.path("accountId").asText())) {
            answer(exchange, "401", "invalid secret or account", null);
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        answer(exchange, "0", "ok", MAPPER.createObjectNode().put("access_token", token).put("expires_in", 7200));
    }

    private void phone(HttpExchange exchange) throws IOException {
        JsonNode request = MAPPER.readTree(exchange.getRequestBody());
        String token = exchange.getRequestHeaders().getFirst("access_token");
        String phone = phones.get(request.path("uuid").asText());
        if (token == null || !tokens.contains(token)) {
            answer(exchange, "401", "invalid access token", null);
        } else if (phone == null) {
            answer(exchange, "404", "unknown uuid", null);
        } else {
            answer(exchange, "0", "ok", MAPPER.getNodeFactory().textNode(phone));
        }
    }

    private static void answer(HttpExchange exchange, String errorCode, String message, JsonNode data) throws IOException {
        ObjectNode body = MAPPER.createObjectNode().put("errorCode", errorCode).put("message", message);
        body.set("data", data);
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
