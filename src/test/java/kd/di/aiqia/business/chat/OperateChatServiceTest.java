/*
 * Runs turns that carry operate types (CONTINUEADD, CLICKCUSTOMER, ADDPRE, CONFIRM, the purchase
 * operations, NONEMYNEED and stop) through QuoteAssistantExample.turn, then checks the pushed
 * cards and the stored prequote rows. setUp registers START_SELECTINT as the intent reply and
 * creates a conversation for customer 2001. Tests that need rows call preQuote first to link a
 * prequote to the conversation, then add, which shows a product card of matches and confirms all
 * of them with ADDPRE. The conversation and rows helpers reload from the database, so the
 * assertions see persisted state.
 */
package kd.di.aiqia.business.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.H2Host;
import kd.bos.example.QuoteAssistantExample;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.gai.GaiPromptService;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.entity.json.JsonObject;
import kd.di.aiqia.common.utils.ConvertUtil;
import kd.di.aiqia.common.utils.JsonUtils;

class OperateChatServiceTest {

    private static final String PAGE = "page-op";

    private long conversationId;

    @BeforeEach
    void setUp() {
        H2Host.boot();
        GaiPromptService.clear();
        GaiPromptService.reply(2145755049559588864L, "", "START_SELECTINT");
        conversationId = ConvertUtil.toLong(new ConversationService().createConversation(0L, 2001L, PAGE).get("conversationId"));
    }

    @Test
    void continueAddAsksForADescription() {
        MessageData cur = new MessageData();
        cur.setOperateType("CONTINUEADD");
        cur.setCustomerId("2001");

        // The operation alone, with no text, is expected to push one centred prompt asking for a
        // description or a picture.
        List<String> pushed = QuoteAssistantExample.turn(conversationId, PAGE, cur, null, null);

        assertEquals(1, pushed.size());
        assertTrue(pushed.get(0).contains("请输入商品文字描述或者上传商品图片。"));
        assertTrue(pushed.get(0).contains("\"uiControl\":\"CENTRE\""));
    }

    @Test
    void clickCustomerCreatesThePreQuoteOfThePickedCustomer() {
        // Only text containing 精工 gets the name reply. The lookup turn is sent with an empty
        // customer id, so a customer-radio card is offered.
        GaiPromptService.reply(2113900937868225536L, "精工", "{\"name\":\"精工\"}");
        MessageData lookup = message(null, "给北京精工报价");
        lookup.setCustomerId("");
        assertTrue(turn(lookup, null).contains("\"type\":\"customer-radio\""));

        // The pick map carries the chosen id 2002, and the prequote created next belongs to that
        // customer.
        assertTrue(turn(message("CLICKCUSTOMER", null), Map.of("id", "2002")).contains("选择客户成功"));

        DynamicObject preQuote = conversation().getDynamicObject("prequoteid");
        assertEquals("PREQUOTE-0001", preQuote.getString("billno"));
        assertEquals(2002L, preQuote.getDynamicObject("customerid").getLong("id"));
    }

    @Test
    void addPreShowsStockPriceTrendAndTopText() throws SQLException {
        long preQuoteId = preQuote();
        // Records an average price of 0.30 for customer 2001 and material 3001. The row's unit
        // price of 0.35 is above it, so upStatus is 1; 3003 has no average and gets 0.
        sql("insert into t_aiqa_avgprice_cusmats (fid, fbiz_date, fcustomer_id, fmaterial_id, fprice_and_tax_avg)"
                + " values (1, TIMESTAMP '2025-03-01 00:00:00', 2001, 3001, 0.30)");

        String card = add("[{\"materialId\":\"3001\",\"score\":0.9,\"qty\":2},{\"materialId\":\"3003\",\"score\":0.8,\"qty\":1}]");

        assertTrue(card.contains("\"type\":\"quotation-edit\""));
        // 3003 has stock 0, so the card adds the notice about products with no price or no stock.
        assertTrue(card.contains("存在部分“无价格”或“无货”产品，请确认或直接报价。"));
        assertTrue(card.contains("\"value\":\"CNY\""));
        assertEquals(List.of("5000", "0"), JsonUtils.deserialize(card).findValuesAsText("stock"));
        assertEquals(List.of("0.35", "199.0"), JsonUtils.deserialize(card).findValuesAsText("unitPrice"));
        assertEquals(List.of("1", "0"), JsonUtils.deserialize(card).findValuesAsText("upStatus"));
        assertEquals("B", conversation().getString("conversationstatus"));
        // The first row's amount is 0.35 × 2 = 0.70, and adding rows moves the conversation to
        // status B.
        assertEquals(0, new BigDecimal("0.70").compareTo(rows(preQuoteId).get(0).getBigDecimal("amount")));
    }

    @Test
    void confirmRoundsAmountsClosesTheConversationAndSendsTheQuoteAgain() throws SQLException {
        long preQuoteId = preQuote();
        // A price of 3.335 makes the amount 3.335 × 3 = 10.005, which CONFIRM is expected to round
        // to 10.01.
        sql("update t_aiqa_goodsinfo set fprice = 3.335 where fmaterial = 3005");
        add("[{\"materialId\":\"3005\",\"score\":0.9,\"qty\":3}]");
        String done = "您的报价单(0001)已经生成，可以前往报价列表查看，当前会话已结束。";

        String result = turn(message("CONFIRM", null), null);

        assertTrue(result.contains("\"type\":\"quotation-result\"") && result.contains(done));
        assertEquals(0, new BigDecimal("10.01").compareTo(rows(preQuoteId).get(0).getBigDecimal("amount")));
        // CONFIRM closes the conversation with status C. Any later text just gets the same
        // quotation-result card and the closed text again.
        assertEquals("C", conversation().getString("conversationstatus"));
        String again = turn(message(null, "再加一个扳手"), null);
        assertTrue(again.contains("\"type\":\"quotation-result\"") && again.contains(done));
    }

    @Test
    void purchaseOperationsMoveRowsWithoutPriceOrStockOutOfTheQuote() {
        long preQuoteId = preQuote();
        // Three rows: 3001, which has a price and stock; 3007, sent with its own name; and 3003,
        // which has no stock. The NONEMYNEED turn then adds a fourth row from the text.
        add("[{\"materialId\":\"3001\",\"score\":0.9,\"qty\":1},{\"materialId\":\"3007\",\"materialName\":\"LED灯管\",\"score\":0.9,\"qty\":2},"
                + "{\"materialId\":\"3003\",\"score\":0.9,\"qty\":1}]");
        turn(message("NONEMYNEED", "激光测距仪"), null);

        assertTrue(turn(message("PURCHASESTOCKORPRICE", null), null).contains("\"title\":\"采购单\""));
        String direct = turn(message("DIRECTQUOTE", null), null);
        assertTrue(direct.contains("已移出报价单“无价格”或“无货”产品，请确认以下产品。"));
        // After DIRECTQUOTE, only 3001 is left on the card.
        assertEquals(List.of("3001"), JsonUtils.deserialize(direct).findValuesAsText("materialId"));
        String notified = turn(message("NOTIFYPROCUREMENT", null), null);
        assertTrue(notified.contains("已移出报价单“无价格”或“无货”产品，并通知采购员，请确认以下产品。"));
        String purchase = turn(message("PURCHASE", null), null);
        assertEquals(List.of("LED灯管", "激光测距仪"), JsonUtils.deserialize(purchase).findValuesAsText("materialName"));

        // yxdc ends false only on the 3001 row, the one row kept in the quote, and true on the
        // other three.
        assertEquals(List.of(false, true, true, true),
                rows(preQuoteId).stream().map(row -> row.getBoolean("yxdc")).collect(Collectors.toList()));
    }

    @Test
    void noneMyNeedAsksForTextThenAddsTheDescribedProduct() {
        long preQuoteId = preQuote();
        JsonObject picture = new JsonObject();
        // With NONEMYNEED pending, a turn with a picture and no text is expected to ask for a text
        // description instead of searching.
        picture.put("src", "data:image/png;base64,AAAA");

        assertTrue(turn(message("NONEMYNEED", null), null).contains("没有找到您需要的商品,请详细描述您的采购需求,我们为您提供以销定采服务。"));
        assertTrue(String.join("", QuoteAssistantExample.turn(conversationId, PAGE, message(null, null), null, picture))
                .contains("请用文字描述您需要的商品。"));
        String table = turn(message(null, "激光测距仪"), null);

        // The described product is listed with the new-product purchase intent and stored with
        // material id 0 under its text as name.
        assertEquals(List.of("新品引入"), JsonUtils.deserialize(table).findValuesAsText("purchaseIntent"));
        DynamicObject row = rows(preQuoteId).get(0);
        assertEquals("激光测距仪", row.getString("materialname"));
        assertEquals(0L, row.getLong("materialid"));
    }

    @Test
    void stopRemovesRowsNotDealtAndRenumbers() {
        long preQuoteId = preQuote();
        // Text like "要N个扳手" yields one wrench row with quantity N.
        GaiPromptService.reply(2169065351512327168L, "(\\d+)个扳手", "{\"material_list\":[{\"materialName\":\"扳手\",\"qty\":\"{1}\"}]}");
        add("[{\"materialId\":\"3001\",\"score\":0.9,\"qty\":1}]");
        turn(message(null, "要4个扳手"), null);
        add("[{\"materialId\":\"3004\",\"score\":0.9,\"qty\":1}]");

        MessageData stop = message(null, "要2个扳手");
        stop.setStop(true);
        turn(stop, null);

        // Rows are named by material id, or by name when the id is 0. The 4-wrench row added
        // earlier is expected to be gone after the stop turn, the 2-wrench row is last, and seq
        // runs 1 to 3 again.
        assertEquals(List.of("1 3001 1", "2 3004 1", "3 扳手 2"), rows(preQuoteId).stream()
                .map(row -> row.getInt("seq") + " " + (row.getLong("materialid") == 0L ? row.getString("materialname") : row.getLong("materialid"))
                        + " " + row.getBigDecimal("qty").intValue())
                .collect(Collectors.toList()));
    }

    /**
     * operateType may be null for a plain text turn. A null text leaves the message list unset.
     */
    private MessageData message(String operateType, String text) {
        MessageData cur = new MessageData();
        cur.setOperateType(operateType);
        cur.setCustomerId("2001");
        if (text != null) {
            Msg msg = new Msg();
            msg.setType("text");
            msg.setContent(text);
            cur.setMsg(new ArrayList<>(List.of(msg)));
        }
        return cur;
    }

    private String turn(MessageData cur, Object pick) {
        // Joins every pushed string with newlines, so a contains check covers all messages of the
        // turn.
        return String.join("\n", QuoteAssistantExample.turn(conversationId, PAGE, cur, pick, null));
    }

    /** The product card a picture search with these matches gives, then ADDPRE with all of them picked. */
    private String add(String items) {
        List<Map<String, Object>> picked = JsonUtils.deserializeObject(items, List.class);
        QuoteAssistantExample.showMatches(conversationId, PAGE, picked, 1);
        return turn(message("ADDPRE", null), picked);
    }

    private long preQuote() {
        // Expected to leave the conversation linked to a prequote for customer 2001; its id is
        // then read back from a fresh load.
        new ConversationService().checkPreIdAndCustomerId(2001L, conversation());
        return conversation().getLong("prequoteid.id");
    }

    private DynamicObject conversation() {
        return BusinessDataServiceHelper.loadSingle(conversationId, "aiqa_conversation");
    }

    private static DynamicObjectCollection rows(long preQuoteId) {
        return BusinessDataServiceHelper.loadSingle(preQuoteId, "aiqa_prequote").getDynamicObjectCollection("entryentity");
    }

    private static void sql(String sql) throws SQLException {
        // Runs on the H2 connection directly, and try-with-resources closes the statement.
        try (Statement statement = H2Host.connection().createStatement()) {
            statement.execute(sql);
        }
    }
}
