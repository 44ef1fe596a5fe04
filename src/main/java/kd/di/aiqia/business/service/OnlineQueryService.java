package kd.di.aiqia.business.service;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.di.aiqia.common.utils.JsonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 联网查询服务类
 *
 */
public class OnlineQueryService {
    private static final Log logger = LogFactory.getLog(OnlineQueryService.class);
    // Replace the subscriptionKey string value with your valid Bing Custom Search subscription key.
    private static final String subscriptionKey = "YOUR_SUBSCRIPTION_KEY";

    // Use the customConfig parameter to provide your Bing Custom Search ID (UUID).

    // Your Bing Custom Search URL.
    private static final String endpoint = "https://api.bing.microsoft.com/v7.0/custom/search";
    private static final String customConfig = "YOUR_CUSTOM_CONFIG_ID";
    private static final String bingHeaderPrefix = "BingAPIs-";
    private static final String edgeHeaderPrefix = "X-MSEdge-";
    /**
     * Sent as the count parameter, which caps the results of each request at 20.
     */
    private static final int pageSize = 20;

    /**
     * 联网查询信息
     * @param searchContent 搜索内容
     * @return 精简后的搜索结果JSON，无结果时为空字符串
     */
    public static String searchOnline(String searchContent) throws Exception{
        logger.info("OnlineQueryService searchOnline the web for:  {} ", searchContent);
        OnlineQueryService.SearchResults searchResult = searchWeb(searchContent);
        // An empty body ends the search with "" instead of calling prettify.
        if(StringUtils.isEmpty(searchResult.jsonResponse)){
            return "";
        }
        String result = prettify(searchResult.jsonResponse);
        logger.info("OnlineQueryService searchOnline end result :{}", result);
        return result;
    }



    /**
     * Performs a Bing Custom Search and returns the results as a SearchResults.
     */
    public static OnlineQueryService.SearchResults searchWeb(String searchQuery) throws Exception {
        // Construct the URL.
        URL url = new URL(endpoint + "?q=" +  URLEncoder.encode(searchQuery, "UTF-8")
                + "&CustomConfig=" + customConfig
                + "&count=" + pageSize);

        logger.info("OnlineQueryService searchWeb URL: {}", url.toString());
        // Open the connection.
        HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
        // The subscription key travels in the Ocp-Apim-Subscription-Key header, not in the query
        // string.
        connection.setRequestProperty("Ocp-Apim-Subscription-Key", subscriptionKey);

        // Receive the JSON response body.
        InputStream stream = connection.getInputStream();
        try (Scanner scanner = new Scanner(stream)) {
            // The "\\A" delimiter makes the whole stream a single token. Scanner.next throws
            // NoSuchElementException if the body is empty.
            String response = scanner.useDelimiter("\\A").next();

            OnlineQueryService.SearchResults results = new OnlineQueryService.SearchResults(new HashMap<>(16), response);

            // Extract Bing-related HTTP headers.
            Map<String, List<String>> headers = connection.getHeaderFields();
            for (String header : headers.keySet()) {
                // HttpURLConnection reports the status line under a null key.
                if (header == null) continue;      // may have null key
                if (header.startsWith(bingHeaderPrefix) || header.startsWith(edgeHeaderPrefix)) {
                    // Only the first value of a repeated header is kept.
                    results.relevantHeaders.put(header, headers.get(header).get(0));
                }
            }
            logger.info("OnlineQueryService searchWeb end result :{}", results.jsonResponse);
            return results;
        }
    }


    /**
     * Takes a raw JSON string and returns a String of its concise representation.
     */
    public static String prettify(String json_text){
        List<Map<String, String>> result = new ArrayList<>(16);
        JsonNode json = JsonUtils.deserialize(json_text);
        if(json == null){
            return "";
        }
        JsonNode webPages = json.get("webPages");
        if(webPages == null){
            return "";
        }
        // path returns a missing node when "value" is absent. Iterating that node yields nothing,
        // so the result becomes "[]".
        JsonNode resultInfo = webPages.path("value");
        for (JsonNode jsonNode : resultInfo) {
            Map<String, String> temp = new HashMap<>(16);
            String name = jsonNode.get("name").asText();
            String snippet = jsonNode.get("snippet").asText();
            temp.put("name", name);
            temp.put("snippet", snippet);
            result.add(temp);
        }
        return JsonUtils.serializeObject(result);
    }

    // Container class for search results encapsulates relevant headers and JSON data.
    static class SearchResults{
        /**
         * Holds the raw response body plus the headers whose names start with the Bing or Edge
         * prefixes.
         */
        HashMap<String, String> relevantHeaders;
        String jsonResponse;
        SearchResults(HashMap<String, String> headers, String json) {
            relevantHeaders = headers;
            jsonResponse = json;
        }
    }
}
