package kd.di.aiqia.common.utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.util.HttpClientUtils;

/**
 * Plain HTTP requests to outside services.
 */
public final class RequestUtils {

    private RequestUtils() {
    }

    /**
     * POSTs the JSON body and returns the response body.
     */
    public static String postByJson(String url, String jsonBody) throws IOException {
        Map<String, String> headers = new HashMap<>(2);
        headers.put("Content-Type", "application/json");
        return HttpClientUtils.postjson(url, headers, jsonBody);
    }
}
