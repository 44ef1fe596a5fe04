/*
 * Tests OnlineQueryService in two ways. searchOnline runs against a local WebSearchServer that
 * serves three fixed documents, and prettify gets raw response bodies.
 */
package kd.di.aiqia.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.abort;

import java.net.SocketException;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import outside.WebSearchServer;
import kd.di.aiqia.common.utils.JsonUtils;

class OnlineQueryServiceTest {

    @Test
    void searchOnlineCondensesThePagesMatchingEveryWord() throws Exception {
        JsonNode documents = JsonUtils.deserialize("["
                + "{\"name\":\"Steel screw guide\",\"url\":\"https://pages.example/1\",\"snippet\":\"Stainless screws outdoors\"},"
                + "{\"name\":\"Copper cable\",\"url\":\"https://pages.example/2\",\"snippet\":\"Stainless sheath\"},"
                + "{\"name\":\"Screw prices\",\"url\":\"https://pages.example/3\",\"snippet\":\"M8 stainless screw\"}]");
        // When the server cannot bind, the test is aborted, so it counts as skipped rather than
        // failed.
        WebSearchServer replacement;
        try {
            replacement = new WebSearchServer(documents);
        } catch (SocketException e) {
            // The endpoint in the code has no port, so the replacement needs port 443 of this machine.
            abort("port 443 cannot be bound here: " + e.getMessage());
            // abort always throws, but the compiler cannot see that; without this return,
            // replacement would not be definitely assigned below.
            return;
        }
        // try-with-resources stops the server even when an assertion fails.
        try (WebSearchServer server = replacement) {
            // Only the first and third documents hold both "stainless" and "screw"; "screws"
            // counts, as the first page shows. Those two are expected, in served order.
            JsonNode pages = JsonUtils.deserialize(OnlineQueryService.searchOnline("stainless screw"));
            assertEquals(2, pages.size());
            assertEquals("Steel screw guide", pages.get(0).get("name").asText());
            assertEquals("M8 stainless screw", pages.get(1).get("snippet").asText());
            // No document holds "titanium", and the expected result is an empty string, not "[]".
            assertEquals("", OnlineQueryService.searchOnline("titanium"));
        }
    }

    @Test
    void prettifyGivesNothingWithoutWebPagesOrForABodyThatIsNotJson() {
        // A body with no webPages gives "", webPages without results gives "[]", and text that is
        // not JSON gives "" instead of an exception.
        assertEquals("", OnlineQueryService.prettify("{\"_type\":\"SearchResponse\",\"queryContext\":{\"originalQuery\":\"titanium\"}}"));
        assertEquals("[]", OnlineQueryService.prettify("{\"webPages\":{\"totalEstimatedMatches\":0}}"));
        assertEquals("", OnlineQueryService.prettify("Service unavailable"));
    }
}
