// Replacement for the image embedding and search service (not the real service): HTTP POST /image/embedding and
// /image/search; a picture's vector is its pixels scaled to 32x32 grey, centred and normalised (1024 floats, so inner
// products are correlations in [-1, 1]); a search embeds the picture and searches the named collection on a Milvus server.
package outside;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.milvus.client.MilvusServiceClient;
import io.milvus.grpc.SearchResults;
import io.milvus.param.ConnectParam;
import io.milvus.param.MetricType;
import io.milvus.param.R;
import io.milvus.param.dml.SearchParam;
import io.milvus.response.SearchResultsWrapper;

/**
 * Start with {@link #start(int, String, String, int, String, String)} (port 0 for a free port), stop with {@link #stop()}.
 * Answers {"data":{...}} or {"errorCode":"21xxx","description":"..."}. The searched collections keep their vectors in the
 * field "vector" and their keys are material ids.
 */
public final class ImageService {

    private static final int SIDE = 32;
    private static final int TOP_K = 10;
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String token;
    private final MilvusServiceClient milvus;
    private final HttpServer server;

    private ImageService(int port, String token, MilvusServiceClient milvus) throws IOException {
        this.token = token;
        this.milvus = milvus;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/image/", this::handle);
        server.start();
    }

    /** The service on the port, checking the token when one is given, searching the Milvus server at host:port. */
    public static ImageService start(int port, String token, String milvusHost, int milvusPort, String user, String pwd) throws IOException {
        MilvusServiceClient milvus = new MilvusServiceClient(ConnectParam.newBuilder().withHost(milvusHost).withPort(milvusPort)
                .withAuthorization(user, pwd).build());
        return new ImageService(port, token, milvus);
    }

    /** The address to configure, e.g. "http://localhost:43121". */
    public String address() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        milvus.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> answer;
        try {
            JsonNode body = MAPPER.readTree(exchange.getRequestBody());
            String query = exchange.getRequestURI().getRawQuery();
            String path = exchange.getRequestURI().getPath();
            if (token != null && !token.isEmpty() && !("token=" + token).equals(query)) {
                answer = error("21000", "token is missing or wrong");
            } else if (body == null || !body.hasNonNull("imageBase64") || ("/image/search".equals(path) && !body.hasNonNull("collectionName"))) {
                answer = error("21001", "imageBase64 and, for a search, collectionName are required");
            } else if ("/image/embedding".equals(path)) {
                answer = answer(body.get("imageBase64").asText(), null);
            } else if ("/image/search".equals(path)) {
                answer = answer(body.get("imageBase64").asText(), body.get("collectionName").asText());
            } else {
                answer = error("21005", "no such service: " + path);
            }
        } catch (IOException e) {
            answer = error("21000", "the body is not JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            answer = error("20001", String.valueOf(e.getMessage()));
        }
        byte[] bytes = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The picture's vector, or with a collection the materials of that collection whose vectors are nearest to it. */
    private Map<String, Object> answer(String imageBase64, String collectionName) {
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(imageBase64);
        } catch (IllegalArgumentException e) {
            return error("21012", "imageBase64 is not base64: " + e.getMessage());
        }
        BufferedImage picture;
        try {
            picture = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            picture = null;
        }
        if (picture == null) {
            return error("21004", "not a png, jpg or jpeg picture");
        }
        List<Float> vector = vector(picture);
        Map<String, Object> data = new LinkedHashMap<>();
        if (collectionName == null) {
            data.put("vector", vector);
            return Map.of("data", data);
        }
        R<SearchResults> found = milvus.search(SearchParam.newBuilder().withCollectionName(collectionName)
                .withVectors(List.of(vector)).withVectorFieldName("vector").withMetricType(MetricType.IP)
                .withTopK(TOP_K).withParams("{\"nprobe\":16}").build());
        if (found.getStatus() != R.Status.Success.getCode()) {
            return error("21002", "vector search failed: " + found.getMessage());
        }
        List<Map<String, Object>> materials = new ArrayList<>();
        for (SearchResultsWrapper.IDScore hit : new SearchResultsWrapper(found.getData().getResults()).getIDScore(0)) {
            Map<String, Object> material = new LinkedHashMap<>();
            material.put("materialId", hit.getLongID());
            material.put("score", hit.getScore());
            materials.add(material);
        }
        data.put("materialList", materials);
        return Map.of("data", data);
    }

    /** 32x32 grey levels, less their mean, divided by their length (all zeros for a picture of one colour). */
    private static List<Float> vector(BufferedImage picture) {
        BufferedImage grey = new BufferedImage(SIDE, SIDE, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = grey.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(picture, 0, 0, SIDE, SIDE, null);
        graphics.dispose();
        double[] levels = new double[SIDE * SIDE];
        double mean = 0;
        for (int i = 0; i < levels.length; i++) {
            levels[i] = grey.getRaster().getSample(i % SIDE, i / SIDE, 0);
            mean += levels[i] / levels.length;
        }
        double length = 0;
        for (int i = 0; i < levels.length; i++) {
            levels[i] -= mean;
            length += levels[i] * levels[i];
        }
        length = Math.sqrt(length);
        List<Float> vector = new ArrayList<>(levels.length);
        for (double level : levels) {
            vector.add(length == 0 ? 0f : (float) (level / length));
        }
        return vector;
    }

    private static Map<String, Object> error(String code, String description) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("errorCode", code);
        answer.put("description", description);
        return answer;
    }
}
