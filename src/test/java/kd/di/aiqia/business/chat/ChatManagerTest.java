/*
 * Drives whole chat turns of the quote assistant through QuoteAssistantExample.turn and checks the
 * JSON strings pushed to the page. Each test first registers model replies with GaiPromptService,
 * and knowledge or workflow state where needed, so that the INTENT reply routes the turn to one
 * path: leisure chat, the product expert, customer lookup, material listing or a quantity answer.
 * startConversation sets the shared conversationId field, and say and workflowAsks both use it, so
 * a test must start a conversation before it speaks. setUp boots H2 and clears the prompt,
 * knowledge and workflow registries before every test.
 */
package kd.di.aiqia.business.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Host;
import kd.bos.example.QuoteAssistantExample;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.gai.GaiKnowledge;
import kd.bos.servicehelper.gai.GaiPromptService;
import kd.bos.servicehelper.gai.GaiWorkflowService;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.business.message.MessageManager;
import kd.di.aiqia.common.entity.chat.ChatContext;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.entity.json.JsonObject;
import kd.di.aiqia.common.utils.ConvertUtil;

class ChatManagerTest {

    /**
     * Prompt ids the tests register replies for. The reply to INTENT decides the route of a turn;
     * the other ids are used as they stand.
     */
    private static final long INTENT = 2145755049559588864L;
    private static final long EXPERT = 2247130184832517120L;
    private static final long CUSTOMER_NAME = 2113900937868225536L;
    private static final long MATERIAL_LIST = 2169065351512327168L;
    private static final long QUANTITY_CHECK = 2113854674158236672L;
    private static final String PAGE = "page-chat";

    /**
     * Id of the conversation the helpers speak in. Each startConversation overwrites it, so the
     * concurrency test copies the first id into a local before starting the second conversation.
     */
    private long conversationId;

    @BeforeEach
    void setUp() {
        H2Host.boot();
        // Clearing here keeps replies registered by one test from answering another test's
        // prompts.
        GaiPromptService.clear();
        GaiKnowledge.clear();
        GaiWorkflowService.clear();
    }

    private void startConversation(long customerId) {
        // A first argument of 0L asks for a new conversation; ConversationServiceTest shows that
        // an existing id updates that conversation instead. The result map carries the id, which
        // is read with ConvertUtil.
        conversationId = ConvertUtil.toLong(new ConversationService().createConversation(0L, customerId, PAGE).get("conversationId"));
    }

    /**
     * Sends one plain text message from the given customer id and passes no pick. Returns the
     * strings pushed to the page, which is empty when a turn only starts background work, as in
     * the material and accepted-quantity tests.
     */
    private List<String> say(String customerId, String text, JsonObject file) {
        Msg msg = new Msg();
        msg.setType("text");
        msg.setContent(text);
        MessageData cur = new MessageData();
        cur.setMsg(new ArrayList<>(Collections.singletonList(msg)));
        cur.setCustomerId(customerId);
        return QuoteAssistantExample.turn(conversationId, PAGE, cur, null, file);
    }

    /** The material workflow asks a clarify question in its session, as it pushes it to the page. */
    private void workflowAsks(String clarifyType, String question) {
        MessageData ask = MessageData.txtRobotMessage(question).get(0);
        // The clarify flag, clarify type and session id are what the next turn inherits through
        // checkParams. Setting them here makes the following say count as an answer to this
        // question.
        ask.setClarify(true);
        ask.setClarifyType(clarifyType);
        ask.setSessionId("session-1");
        ask.setConversationId(String.valueOf(conversationId));
        // Subscribes PAGE before publishing so the question is delivered to the same page the
        // later turns use.
        MessageManager.subscribe(conversationId, PAGE);
        MessageManager.publish(conversationId, Collections.singletonList(ask));
    }

    @Test
    void otherIntentIsAnsweredAsLeisureChat() {
        startConversation(2001L);
        // Only input matching 你好 gets this reply. The turn must push exactly one message that
        // carries it verbatim as content.
        GaiPromptService.reply(INTENT, "你好", "您好，我是报价助手。");

        List<String> pushed = say("2001", "你好", null);

        assertEquals(1, pushed.size());
        assertTrue(pushed.get(0).contains("\"content\":\"您好，我是报价助手。\""));
    }

    @Test
    void productExpertSummarisesTheBestKnowledge() {
        startConversation(2001L);
        GaiKnowledge.add("aiqia_knowledge", "不锈钢螺丝", "304不锈钢螺丝耐腐蚀，适合户外。");
        GaiKnowledge.add("aiqia_knowledge", "台式钻床", "台钻最大钻孔直径16mm。");
        // The pattern "." matches any text, so the turn is routed to the product expert; the
        // expert reply's {knowledge} placeholder is what the assertion below expects to be filled.
        GaiPromptService.reply(INTENT, ".", "PRODUCT_EXPERT");
        GaiPromptService.reply(EXPERT, ".", "答：{knowledge}");

        List<String> pushed = say("2001", "不锈钢螺丝适合户外吗", null);

        // Only the screw entry is expected in the answer, not the drill entry, and the substituted
        // knowledge is followed by an escaped newline.
        assertTrue(pushed.get(0).contains("\"content\":\"答：304不锈钢螺丝耐腐蚀，适合户外。\\n\""));
    }

    @Test
    void customerLookupOffersAuditedCustomersOfTheName() {
        startConversation(0L);
        GaiPromptService.reply(INTENT, ".", "START_SELECTINT");
        // The reply carries the text after 客户 as the name. "客户有限公司" gives the name 有限公司, which
        // matches three audited customers but not the fourth one checked; "客户天津" matches none.
        GaiPromptService.reply(CUSTOMER_NAME, "客户([^\"]+)", "{\"name\": \"{1}\"}");

        String found = say("", "客户有限公司", null).get(0);
        String none = say("", "客户天津", null).get(0);

        assertTrue(found.contains("customer-radio") && found.contains("上海华东机电有限公司")
                && found.contains("北京精工五金有限公司") && found.contains("深圳明达电子科技有限公司"));
        assertFalse(found.contains("广州新锐贸易有限公司"));
        // With no match, the turn answers with the English no-match text and offers no
        // customer-radio card.
        assertTrue(none.contains("There are no matching customers") && !none.contains("customer-radio"));
    }

    @Test
    void materialRequestAddsRowsAndStartsTheWorkflow() {
        startConversation(2001L);
        GaiPromptService.reply(INTENT, ".", "START_SELECTINT");
        // The material reply comes wrapped in a ```json fence and lists two items; only the second
        // item has a specification.
        GaiPromptService.reply(MATERIAL_LIST, ".", "```json\n{\"material_list\": [{\"materialName\": \"不锈钢螺丝\", \"qty\": \"100\"},"
                + " {\"materialName\": \"铜芯电线\", \"qty\": \"50\", \"specification\": \"BV-2.5\"}]}\n```");

        // A material request pushes nothing itself. Its effects are checked in the stored prequote
        // and in the recorded workflow runs.
        assertTrue(say("2001", "我要100个不锈钢螺丝和50米铜芯电线", null).isEmpty());

        DynamicObject conversation = BusinessDataServiceHelper.loadSingle(conversationId, "aiqa_conversation");
        // The conversation reaches its prequote through prequoteid, so the turn must have created
        // that prequote and linked it.
        DynamicObject preQuote = BusinessDataServiceHelper.loadSingle(conversation.getLong("prequoteid.id"), "aiqa_prequote");
        List<DynamicObject> rows = preQuote.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        assertEquals("不锈钢螺丝", rows.get(0).getString("materialname"));
        // Rows keep the order of the model's list, and seq is numbered from 1.
        assertEquals(1, rows.get(0).getInt("seq"));
        assertEquals("铜芯电线", rows.get(1).getString("materialname"));
        assertEquals(2, rows.get(1).getInt("seq"));
        List<Map<String, Object>> runs = GaiWorkflowService.runs();
        // Exactly one workflow run is expected. Its input holds both rows, its parameters carry
        // the prequote id, and its session id equals the cursessionid stored on the conversation.
        assertEquals(1, runs.size());
        assertEquals(2143845515438074880L, runs.get(0).get("processId"));
        assertEquals(2, ((List<?>) runs.get(0).get("input")).size());
        assertEquals(preQuote.getLong("id"), ((Map<?, ?>) runs.get(0).get("inputParams")).get("preQuoteId"));
        assertEquals(runs.get(0).get("sessionId"), conversation.getString("cursessionid"));
    }

    @Test
    void quantityAnswersAreCheckedBeforeTheWorkflow() {
        startConversation(2001L);
        GaiPromptService.reply(INTENT, ".", "START_SELECTINT");
        // The digit pattern is registered before the catch-all one. The assertions rely on inputs
        // containing digits getting the IntentionType 1 reply, with the digits as data.
        GaiPromptService.reply(QUANTITY_CHECK, "(\\d+)", "{\"IntentionType\": \"1\", \"data\": \"{1}\"}");
        GaiPromptService.reply(QUANTITY_CHECK, ".", "{\"IntentionType\": \"0\", \"data\": \"\"}");
        // Leaves a pending clarify of type "2" in session-1, so each of the three turns below is
        // handled as a quantity answer.
        workflowAsks("2", "不锈钢螺丝需要多少个？");

        // Ten digits pass the digit pattern but are rejected as too long. The reply is again a
        // clarify question, so the customer can answer once more.
        String tooLong = say("2001", "1000000000", null).get(0);
        String wrong = say("2001", "很多", null).get(0);
        // Only the accepted answer pushes nothing. It resumes the workflow in session-1 with the
        // number as clarifyContent, serialised as the JSON string checked below.
        List<String> accepted = say("2001", "要200个", null);

        assertTrue(tooLong.contains("输入数量过长，请调整") && tooLong.contains("\"clarify\":true"));
        assertTrue(wrong.contains("输入有误，请输入您需要的数量。"));
        assertTrue(accepted.isEmpty());
        Map<String, Object> run = GaiWorkflowService.runs().get(0);
        assertEquals("session-1", run.get("sessionId"));
        assertEquals("{\"clarifyContent\":\"200\",\"clarifyContentType\":null}", run.get("input"));
    }

    @Test
    void turnsOfTwoConversationsAtOnceAnswerEachOnItsOwnPage() throws Exception {
        // Registered before either conversation exists, so both turns get the same greeting reply.
        GaiPromptService.reply(INTENT, "你好", "您好，我是报价助手。");
        startConversation(2001L);
        long first = conversationId;
        CountDownLatch firstHeld = new CountDownLatch(1);
        CountDownLatch secondDone = new CountDownLatch(1);
        // The first turn is held in preChat, after its service was set up, until the second conversation's turn has run.
        ChatContext held = new ChatContext() {
            @Override
            public Long getCurConversationId() {
                // Walks the stack so that only the read made from inside preChat blocks. Every
                // other read of the id returns at once, which lets the turn reach preChat
                // normally.
                if (StackWalker.getInstance().walk(frames -> frames.anyMatch(frame -> "preChat".equals(frame.getMethodName())))) {
                    firstHeld.countDown();
                    try {
                        secondDone.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return super.getCurConversationId();
            }
        };
        MessageData cur = MessageData.txtRobotMessage("你好").get(0);
        cur.setCustomerId("2001");
        cur.setConversationId(String.valueOf(first));
        MessageData last = new MessageData();
        // checkParams prepares cur from an empty last message, as a normal turn does, before chat
        // is called directly on its own thread.
        new ConversationService().checkParams(last, cur);
        held.setCur(cur);
        held.setLast(last);
        held.setCurConversationId(first);
        // A page of its own, so the first turn's push can be told apart from the second turn's
        // push to PAGE.
        held.setPageId("page-first");
        Thread firstTurn = new Thread(() -> ChatManager.chat(held));
        firstTurn.start();
        // Blocks until the first turn is parked inside preChat. Only then is the second
        // conversation started and its turn run.
        firstHeld.await();

        startConversation(2001L);
        List<String> second = say("2001", "你好", null);
        // Releases the first turn only after the second turn has finished completely.
        secondDone.countDown();
        firstTurn.join();

        assertEquals(1, second.size());
        List<String> firstPage = MsgSendFactory.getSender().getSent("page-first");
        assertEquals(1, firstPage.size());
        // The first turn's single push must still name the first conversation, so the second turn
        // running meanwhile must not have replaced its state.
        assertTrue(firstPage.get(0).contains("\"conversationId\":\"" + first + "\""));
    }

    @Test
    void failingTurnsAnswerBusyOrModelResourceText() {
        startConversation(0L);

        // No INTENT reply is registered in this test, so the turn is expected to answer with the
        // model-resource text.
        String noReply = say("2001", "今天天气怎么样", null).get(0);
        JsonObject picture = new JsonObject();
        picture.put("src", "data:image/png;base64,iVBORw0KGgo=");
        // A picture sent with an empty customer id is expected to get the busy text instead.
        String pictureWithoutCustomer = say("", "这个", picture).get(0);

        assertTrue(noReply.contains("大模型资源不足，请联系管理员"));
        assertTrue(pictureWithoutCustomer.contains("服务器繁忙, 请稍后重试"));
    }

    @Test
    void emptyIntentFollowsTheTurnAndProductExpertOverridesAPendingClarify() {
        startConversation(0L);
        // The INTENT reply for text containing 客户 is empty. The customer lookup is still expected
        // to run for that turn.
        GaiPromptService.reply(INTENT, "客户", "");
        GaiPromptService.reply(INTENT, "材质", "PRODUCT_EXPERT");
        GaiPromptService.reply(CUSTOMER_NAME, "客户([^\"]+)", "{\"name\": \"{1}\"}");
        GaiPromptService.reply(EXPERT, ".", "304不锈钢");

        assertTrue(say("", "客户华东", null).get(0).contains("上海华东机电有限公司"));
        workflowAsks("2", "需要多少个？");
        // PRODUCT_EXPERT wins over the pending quantity question, so the reply is the expert's
        // answer rather than a quantity check.
        assertTrue(say("2001", "螺丝是什么材质", null).get(0).contains("\"content\":\"304不锈钢\""));
    }
}
