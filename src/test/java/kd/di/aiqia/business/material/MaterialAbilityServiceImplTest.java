/*
 * Tests MaterialAbilityServiceImpl against the embedded H2 host, with canned replies from the
 * prompt service. Each test starts from a freshly booted database and a new conversation. It
 * registers replies for a prompt id and a matching text, then either drives execute through a
 * one-message ChatContext or calls checkClarifyIlegal directly. The tests check the pre-quote
 * entry rows written, the exception raised, or the returned value.
 */
package kd.di.aiqia.business.material;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Host;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.gai.GaiKnowledge;
import kd.bos.servicehelper.gai.GaiPromptService;
import kd.bos.servicehelper.gai.GaiWorkflowService;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.common.entity.chat.ChatContext;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.utils.ConvertUtil;

class MaterialAbilityServiceImplTest {

    /**
     * Prompt ids that canned replies are registered under: material-list extraction, then the
     * clarify checks for type "1" (name) and type "2" (quantity).
     */
    private static final long MATERIAL_LIST = 2169065351512327168L;
    private static final long NAME_CHECK = 2113781153126168576L;
    private static final long QUANTITY_CHECK = 2113854674158236672L;

    private final MaterialAbilityServiceImpl service = new MaterialAbilityServiceImpl();
    /**
     * Set by setUp for each test; request sends it as text, and the first test loads the
     * conversation row with it.
     */
    private long conversationId;

    @BeforeEach
    void setUp() {
        // Booting drops all objects and reruns the scripts, and the clears drop replies and runs
        // from the previous test, so no test sees another's rows or canned answers.
        H2Host.boot();
        GaiPromptService.clear();
        GaiKnowledge.clear();
        GaiWorkflowService.clear();
        ConversationService conversationService = new ConversationService();
        conversationId = ConvertUtil.toLong(conversationService.createConversation(0L, 2001L, "page-material").get("conversationId"));
        // Runs with the conversation as just stored, for the same customer 2001 it was created
        // for, before any request is sent.
        conversationService.checkPreIdAndCustomerId(2001L, BusinessDataServiceHelper.loadSingle(conversationId, "aiqa_conversation"));
    }

    /**
     * Builds a context whose current message holds one text Msg and the conversation id; last is
     * an empty MessageData rather than null. Exceptions from execute reach the caller, which the
     * not-JSON test relies on.
     */
    private void request(String text) {
        Msg msg = new Msg();
        msg.setType("text");
        msg.setContent(text);
        MessageData cur = new MessageData();
        cur.setMsg(new ArrayList<>(Collections.singletonList(msg)));
        cur.setConversationId(String.valueOf(conversationId));
        ChatContext context = new ChatContext();
        context.setCur(cur);
        context.setLast(new MessageData());
        service.execute(context);
    }

    @Test
    void fencedMaterialListIsAddedAfterTheRowsWithABadQuantityAsOne() {
        GaiPromptService.reply(MATERIAL_LIST, "电线", "{\"material_list\": [{\"materialName\": \"铜芯电线\", \"qty\": \"50\"}]}");
        GaiPromptService.reply(MATERIAL_LIST, "螺丝", "```json\n{\"material_list\": [{\"materialName\": \"不锈钢螺丝\", \"qty\": \"若干\","
                + " \"brand\": \"华力\", \"category\": \"紧固件\", \"specification\": \"M6x20\", \"unicode\": \"u1\"}]}\n```");

        request("50米铜芯电线");
        request("若干不锈钢螺丝");

        // The dotted path reads the id through the conversation's pre-quote reference.
        long preQuoteId = BusinessDataServiceHelper.loadSingle(conversationId, "aiqa_conversation").getLong("prequoteid.id");
        List<DynamicObject> rows = BusinessDataServiceHelper.loadSingle(preQuoteId, "aiqa_prequote").getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        DynamicObject screw = rows.get(1);
        assertEquals(2, screw.getInt("seq"));
        // Joining the five fields lets a single assertion report any mismatch among them.
        assertEquals("不锈钢螺丝|华力|紧固件|M6x20|u1", String.join("|", screw.getString("materialname"), screw.getString("brand"),
                screw.getString("category"), screw.getString("specification"), screw.getString("unicode")));
        // compareTo ignores scale where equals would not, so a stored 1.00 still matches ONE.
        assertEquals(0, BigDecimal.ONE.compareTo(screw.getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("50").compareTo(rows.get(0).getBigDecimal("qty")));
    }

    @Test
    void replyThatIsNotJsonExtractsNothing() {
        GaiPromptService.reply(MATERIAL_LIST, ".", "抱歉，我没有看懂您的需求。");

        // A reply with no JSON yields no material, so execute must throw instead of writing rows.
        KDBizException error = assertThrows(KDBizException.class, () -> request("随便看看"));

        assertTrue(error.getMessage().contains("无法提取出有效物料信息"));
        // No workflow run was recorded, so the failure comes before any workflow is started.
        assertTrue(GaiWorkflowService.runs().isEmpty());
    }

    @Test
    void clarifyCheckAcceptsOnlyIntentionTypeOneFromThePromptOfTheType() {
        GaiPromptService.reply(NAME_CHECK, "螺丝", "{\"IntentionType\": \"1\", \"data\": \"不锈钢螺丝\"}");
        GaiPromptService.reply(NAME_CHECK, ".", "{\"IntentionType\": \"0\", \"data\": \"天气\"}");
        GaiPromptService.reply(QUANTITY_CHECK, ".", "{\"IntentionType\": \"1\", \"data\": \"{clarifyType}:{input}\"}");

        // Type "1" reads the name-check prompt. "要螺丝" is expected to get the "螺丝" reply, with
        // IntentionType "1", and its data is returned.
        assertEquals("不锈钢螺丝", service.checkClarifyIlegal("要螺丝", "1"));
        // "天气" only matches the "." reply, whose IntentionType "0" gives null.
        assertNull(service.checkClarifyIlegal("天气", "1"));
        // The expected "2:20" shows the placeholders in the canned data filled with the clarify
        // type and the input.
        assertEquals("2:20", service.checkClarifyIlegal("20", "2"));
    }
}
