// Stand-in for the host platform's HTTP client helper (not the real platform): real HTTP POSTs through java.net.
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class HttpClientUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private HttpClientUtils() {
    }

    /** Posts the JSON text with the given headers and returns the response body. */
    public static String postjson(String url, Map<String, String> headers, String jsonBody) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (headers != null) {
                headers.forEach(connection::setRequestProperty);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(jsonBody == null ? new byte[0] : jsonBody.getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return "";
            }
            try (in) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Posts the body map as JSON (serialized with Jackson) and returns the response body. */
    public static String postAppJson(String url, Map<String, String> headers, Map<String, Object> body) throws IOException {
        return postjson(url, headers, MAPPER.writeValueAsString(body));
    }
}
