/*
 * Checks picture search in chat: a turn that carries an image is expected to answer with a product
 * card that lists matches at or above a score, best first, with the quantity given only to the
 * best match. setUp registers a quantity reply, starts the image search replacements from
 * QuoteAssistantExample, syncs four material ids into the enabled RAG config and creates a
 * conversation for customer 2001. tearDown closes the replacements after every test. send wraps a
 * file as a base64 data URL and unpacks the one message pushed back.
 */
package kd.di.aiqia.business.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import kd.bos.db.H2Host;
import kd.bos.example.QuoteAssistantExample;
import kd.bos.servicehelper.gai.GaiPromptService;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.business.rag.RagConfigService;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.entity.json.JsonObject;
import kd.di.aiqia.common.utils.ConvertUtil;
import kd.di.aiqia.common.utils.JsonUtils;

class ImageSearchChatTest {

    private final ConversationService conversationService = new ConversationService();
    /**
     * Returned by startImageSearch. It is closed in tearDown, which also runs when a test fails.
     */
    private AutoCloseable replacements;
    private long conversationId;

    @BeforeEach
    void setUp() throws Exception {
        H2Host.boot();
        GaiPromptService.clear();
        // "{0}" in the reply stands for the whole match, so the text 要5个 gives data 5 as the
        // quantity.
        GaiPromptService.reply(2113854674158236672L, "\\d+", "{\"data\":{0}}");
        replacements = QuoteAssistantExample.startImageSearch();
        RagConfigService ragConfigService = new RagConfigService();
        // Only these four materials are synced into the enabled RAG config, so the search can
        // match no others.
        ragConfigService.syncData(ragConfigService.getEnableRagConfig(), List.of(3001L, 3002L, 3003L, 3004L));
        conversationId = ConvertUtil.toLong(conversationService.createConversation(0L, 2001L, "page-img").get("conversationId"));
    }

    @AfterEach
    void tearDown() throws Exception {
        replacements.close();
    }

    @Test
    void aPictureListsTheMatchesAboveTheScoreBestFirstTheBestWithTheQuantity() throws Exception {
        // picture(3001) is expected to match 3001 best. 3002 is the only other match above the
        // score and gets quantity 0; the card type is product-mutil.
        JsonNode msg = send("要5个", QuoteAssistantExample.picture(3001)).path("msg").get(0);

        assertEquals("product-mutil", msg.path("type").asText());
        JsonNode list = msg.path("content").path("list");
        assertEquals(List.of("3001:5", "3002:0"), List.of(list.get(0).path("materialId").asText() + ":" + list.get(0).path("qty").asInt(),
                list.get(1).path("materialId").asText() + ":" + list.get(1).path("qty").asInt()));
        assertEquals(2, list.size());
        assertEquals("3001", msg.path("content").path("value").get(0).path("materialId").asText());
    }

    @Test
    void aFileThatIsNoPictureGetsTheErrorAndAPictureUnlikeAnyTheNoneText() throws Exception {
        // Bytes that are no image at all get the format error text.
        JsonNode error = send("", "not a picture".getBytes());
        assertEquals("图像格式错误，图像格式仅支持png,jpg,jpeg，请进行转码或更换图片。", error.path("msg").get(0).path("content").asText());

        // picture(3008) matches nothing in the config, so the turn answers with the none text and
        // sets operateType NONEMYNEED.
        JsonNode none = send("", QuoteAssistantExample.picture(3008));
        assertEquals("没有找到您需要的商品,请详细描述您的采购需求,我们为您提供以销定采服务。", none.path("msg").get(0).path("content").asText());
        assertEquals("NONEMYNEED", none.path("operateType").asText());
    }

    @Test
    void dealReturnListKeepsScoresFromTheThresholdBestFirstAndGivesTheBestTheQuantity() {
        List<Map<String, Object>> found = List.of(Map.of("materialId", 3003, "score", 0.7), Map.of("materialId", 3001, "score", 0.9),
                Map.of("materialId", 3002, "score", 0.6), Map.of("materialId", 3004, "score", 0.65));

        // Worked case with threshold 0.65: 3002 at 0.6 is dropped and 3004 at exactly 0.65 is
        // kept, so the bound is inclusive. Sorting 0.9, 0.7, 0.65 gives 3001, 3003, 3004, and only
        // 3001 gets the quantity 4.
        Map<String, Object> card = conversationService.dealReturnList(found, 4, new BigDecimal("0.65"));

        List<String> listed = new ArrayList<>();
        for (Object item : (List<?>) card.get("list")) {
            Map<?, ?> material = (Map<?, ?>) item;
            listed.add(material.get("materialId") + ":" + material.get("qty"));
        }
        assertEquals(List.of("3001:4", "3003:0", "3004:0"), listed);
        // value holds the best match alone, with its id as a string.
        assertEquals("3001", ((Map<?, ?>) ((List<?>) card.get("value")).get(0)).get("materialId"));
    }

    @Test
    void imageErrorCodesMapToMessages() {
        assertEquals("文件base64解码失败，请检查输入参数后重新尝试。", conversationService.getImageEnglishMessage("21012"));
        // An unknown error code maps to an empty string, not to an error.
        assertEquals("", conversationService.getImageEnglishMessage("29999"));
    }

    /** One chat turn with the text and the file as the page sends them; returns the message pushed to the page. */
    private JsonNode send(String text, byte[] file) {
        MessageData cur = new MessageData();
        cur.setCustomerId("2001");
        Msg msg = new Msg();
        msg.setType("text");
        msg.setContent(text);
        cur.setMsg(new ArrayList<>(List.of(msg)));
        JsonObject picture = new JsonObject();
        picture.put("src", "data:image/png;base64," + Base64.getEncoder().encodeToString(file));
        List<String> pushed = QuoteAssistantExample.turn(conversationId, "page-img", cur, null, picture);
        assertEquals(1, pushed.size());
        // The push is a JSON array, and the message sits at [0].p[0].data[0].
        return JsonUtils.deserialize(pushed.get(0)).get(0).path("p").get(0).path("data").get(0);
    }
}
