// Stand-in for the outside web search service OnlineQueryService calls (not the real service): HTTPS on port 443 of this machine, answering the search path from local documents.
package outside;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The run points the search host at this machine with -Djdk.net.hosts.file (stubs/hosts); the server refuses to start
 * otherwise, so no run reaches the real address. Its certificate (websearch.p12, made with keytool) is made the trusted
 * one for HttpsURLConnection. GET {@value #PATH}?q=..&count=.. with an Ocp-Apim-Subscription-Key header answers
 * {"webPages":{"value":[{"name","url","snippet"}]}} with the documents whose name or snippet holds every word of q
 * (no webPages when none does); a request without a key gets 401.
 */
public final class WebSearchServer implements AutoCloseable {

    public static final String HOST = "api.bing.microsoft.com";

    public static final String PATH = "/v7.0/custom/search";

    private static final char[] STORE_PASSWORD = "changeit".toCharArray();

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonNode documents;

    private final HttpsServer server;

    /** documents: a JSON array of {"name", "url", "snippet"}. */
    public WebSearchServer(JsonNode documents) throws Exception {
        if (System.getProperty("jdk.net.hosts.file") == null || !InetAddress.getByName(HOST).isLoopbackAddress()) {
            throw new IllegalStateException(HOST + " must point at this machine: start the JVM with -Djdk.net.hosts.file=stubs/hosts");
        }
        this.documents = documents;
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = WebSearchServer.class.getClassLoader().getResourceAsStream("websearch.p12")) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext(PATH, this::search);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private void search(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
        // Any non-blank key passes here; the real service also answers 401 for a key that is not a
        // valid subscription.
        if (key == null || key.isBlank()) {
            answer(exchange, 401, MAPPER.createObjectNode().set("error", MAPPER.createObjectNode()
                    .put("code", "401").put("message", "Access denied due to missing subscription key.")));
            return;
        }
        Map<String, String> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            parameters.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        String q = parameters.getOrDefault("q", "");
        int count = Integer.parseInt(parameters.getOrDefault("count", "10"));
        // An empty or missing q splits to one empty word, which every text contains, so all
        // documents match, up to count; the real service rejects a request without q.
        String[] words = q.toLowerCase(Locale.ROOT).trim().split("\\s+");
        ArrayNode value = MAPPER.createArrayNode();
        for (JsonNode document : documents) {
            String text = (document.path("name").asText() + " " + document.path("snippet").asText()).toLowerCase(Locale.ROOT);
            boolean matches = true;
            for (String word : words) {
                matches &= text.contains(word);
            }
            // Matches are plain substring tests kept in the documents' order, so "cat" also finds
            // "category"; the real service ranks its results.
            if (matches && value.size() < count) {
                value.add(document);
            }
        }
        ObjectNode body = MAPPER.createObjectNode().put("_type", "SearchResponse");
        body.putObject("queryContext").put("originalQuery", q);
        if (!value.isEmpty()) {
            ObjectNode webPages = body.putObject("webPages");
            webPages.put("totalEstimatedMatches", value.size());
            webPages.set("value", value);
        }
        answer(exchange, 200, body);
    }

    private static void answer(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
