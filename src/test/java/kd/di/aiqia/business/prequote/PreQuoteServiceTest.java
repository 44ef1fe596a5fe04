/*
 * Tests PreQuoteService on a bill bound to a conversation that is subscribed to PAGE, so every
 * card the service publishes can be read back from the sender. add puts materials on the bill from
 * a "product-mutil" card. lastPushed parses the latest push, and rows reloads the stored entries.
 * The tests trace how quantities merge, how amounts follow unit prices, which top text and which
 * purchase intent a row gets, and how price changes are graded against the customer's latest
 * average. sql changes stored rows directly when a case cannot be reached through the service.
 */
package kd.di.aiqia.business.prequote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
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

import com.fasterxml.jackson.databind.JsonNode;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.H2Host;
import kd.bos.exception.KDBizException;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.business.message.MessageManager;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.entity.prequote.EditMaterial;
import kd.di.aiqia.common.utils.ConvertUtil;
import kd.di.aiqia.common.utils.JsonUtils;

class PreQuoteServiceTest {

    private static final String PAGE = "page-q";

    private final PreQuoteService service = new PreQuoteService();
    private long conversationId;
    private long preQuoteId;

    @BeforeEach
    void setUp() {
        H2Host.boot();
        ConversationService conversationService = new ConversationService();
        conversationId = ConvertUtil.toLong(conversationService.createConversation(0L, 2001L, PAGE).get("conversationId"));
        conversationService.checkPreIdAndCustomerId(2001L, BusinessDataServiceHelper.loadSingle(conversationId, "aiqa_conversation"));
        // The bill id is read from the reference that checkPreIdAndCustomerId set on the line
        // before.
        preQuoteId = BusinessDataServiceHelper.loadSingle(conversationId, "aiqa_conversation").getLong("prequoteid.id");
        // Needed so that published cards reach the sender that lastPushed reads.
        MessageManager.subscribe(conversationId, PAGE);
    }

    @Test
    void queryPreQuoteTopTextFollowsPriceAndStock() throws SQLException {
        add("[{\"materialId\":\"3001\",\"qty\":1}]");
        service.queryPreQuote(conversationId, preQuoteId, "");
        assertTrue(lastPushed().contains("\"content\":\"请确认和报价\""));

        // 3007 lacks a price or stock, so a bill with both 3001 and 3007 gets the "partly" text.
        add("[{\"materialId\":\"3007\",\"qty\":1}]");
        service.queryPreQuote(conversationId, preQuoteId, "");
        assertTrue(lastPushed().contains("存在部分“无价格”或“无货”产品，请确认或直接报价。"));

        // With 3001 gone, only 3007 is left, so the bill cannot be quoted and the card lists 3007
        // alone.
        sql("delete from t_aiqa_prequote_entry where fmaterialid = 3001");
        service.queryPreQuote(conversationId, preQuoteId, "");
        assertTrue(lastPushed().contains("以下产品“无价格”或“无货”，无法报价，您可发起以销定采。"));
        assertEquals(List.of("3007"), JsonUtils.deserialize(lastPushed()).findValuesAsText("materialId"));
    }

    @Test
    void setMaterialsAddsQuantitiesOfMaterialsOnTheBillAndAppendsTheRest() {
        add("[{\"materialId\":\"3001\",\"qty\":2},{\"materialId\":\"3004\",\"qty\":1}]");
        // 3004 is already on the bill, so its quantity becomes 1 + 3 = 4 at 3.2 each, giving 12.8;
        // 3001 is 2 × 0.35 = 0.7 and 3005 is 1 × 6.5.
        add("[{\"materialId\":\"3004\",\"qty\":3},{\"materialId\":\"3005\",\"qty\":1}]");

        assertEquals(List.of("1 3001 2 0.7", "2 3004 4 12.8", "3 3005 1 6.5"), rows().stream()
                .map(row -> row.getInt("seq") + " " + row.getLong("materialid") + " " + row.getBigDecimal("qty").stripTrailingZeros()
                        + " " + row.getBigDecimal("amount").stripTrailingZeros())
                .collect(Collectors.toList()));
        Msg empty = new Msg();
        empty.setContent(Map.of("value", List.of()));
        // A card with no picked items is refused with a message rather than adding an empty row.
        KDBizException none = assertThrows(KDBizException.class, () -> service.addPreQuoteMaterial(conversationId, preQuoteId, List.of(empty)));
        assertEquals("抱歉, 请先选择物料。", none.getMessage());
    }

    @Test
    void trendComparesThePriceWithTheCustomersLatestAverage() throws SQLException {
        // 3002 has two averages; the one of 2025-03-01, 1.00, is used rather than the older 0.10.
        sql("insert into t_aiqa_avgprice_cusmats (fid, fbiz_date, fcustomer_id, fmaterial_id, fprice_and_tax_avg) values"
                + " (1, TIMESTAMP '2025-03-01 00:00:00', 2001, 3001, 0.30), (2, TIMESTAMP '2025-03-01 00:00:00', 2001, 3004, 3.20),"
                + " (3, TIMESTAMP '2025-03-01 00:00:00', 2001, 3002, 1.00), (4, TIMESTAMP '2025-02-01 00:00:00', 2001, 3002, 0.10)");
        add("[{\"materialId\":\"3001\",\"qty\":1},{\"materialId\":\"3004\",\"qty\":1},{\"materialId\":\"3002\",\"qty\":1},{\"materialId\":\"3005\",\"qty\":1}]");

        service.queryPreQuote(conversationId, preQuoteId, "");

        JsonNode card = JsonUtils.deserialize(lastPushed());
        // 3001 at 0.35 over 0.30 gives status 1 and 0.05; 3004 at 3.2 equals its average, giving
        // 0; 3002 at 0.80 under 1.00 gives status 2 and 0.2; 3005 has no history and gets 0.
        assertEquals(List.of("1", "0", "2", "0"), card.findValuesAsText("upStatus"));
        assertEquals(List.of(0.05, 0.0, 0.2, 0.0), card.findValues("upPrice").stream().map(JsonNode::asDouble).collect(Collectors.toList()));
        // Only the three materials with history carry a numeric last order price.
        assertEquals(List.of(0.3, 3.2, 1.0), card.findValues("lastOrderPrice").stream().filter(JsonNode::isNumber)
                .map(JsonNode::asDouble).collect(Collectors.toList()));
    }

    @Test
    void editPreQuoteReplacesTheRowsFromTheEditedCard() {
        add("[{\"materialId\":\"3001\",\"qty\":2},{\"materialId\":\"3007\",\"qty\":1}]");
        Msg text = new Msg();
        text.setType("text");
        Msg card = new Msg();
        card.setType("quotation-edit");
        // The edited card names 3004 at quantity 7 with a stated price of 1.0, and 3006 without a
        // price.
        card.setContent(JsonUtils.deserializeObject("{\"list\":[{\"materialId\":\"3004\",\"qty\":7,\"unitPrice\":1.0},"
                + "{\"materialId\":\"3006\",\"qty\":1}]}", Map.class));
        List<Msg> msgs = new ArrayList<>(List.of(text, card));

        // The same list is returned, and the card inside it is updated in place.
        assertSame(msgs, service.editPreQuote(conversationId, preQuoteId, msgs, "报价单"));

        // The stated 1.0 is replaced by 3004's price 3.2, and 3006 gets 1280.0.
        assertEquals(List.of("3.2", "1280.0"), JsonUtils.deserialize(JsonUtils.serializeObject(card)).findValuesAsText("unitPrice"));
        // The old rows for 3001 and 3007 are gone; 7 × 3.2 = 22.4 and 1 × 1280 = 1280, and both
        // rows are marked as deal.
        assertEquals(List.of("1 3004 22.4 true", "2 3006 1280 true"), rows().stream()
                .map(row -> row.getInt("seq") + " " + row.getLong("materialid") + " " + row.getBigDecimal("amount").stripTrailingZeros().toPlainString()
                        + " " + row.getBoolean("deal"))
                .collect(Collectors.toList()));
    }

    @Test
    void queryUnitPricePricesOnlyItemsWithoutAPrice() {
        List<EditMaterial> priced = service.queryUnitPrice(conversationId,
                "[{\"materialId\":\"3001\",\"unitPrice\":0,\"qty\":2},{\"materialId\":\"3004\",\"unitPrice\":9.9,\"qty\":1}]");

        // Only the item with unit price 0 is priced, at 0.35 with stock 5000; 9.9 is kept and no
        // stock is looked up.
        assertEquals(0.35, priced.get(0).getUnitPrice());
        assertEquals(5000, priced.get(0).getStock());
        assertEquals(9.9, priced.get(1).getUnitPrice());
        assertNull(priced.get(1).getStock());
        // Pricing only reads; nothing is written to the bill.
        assertTrue(rows().isEmpty());
    }

    @Test
    void queryMaterialFiltersByDealAndByMissingMaterialOrPrice() {
        add("[{\"materialId\":\"3001\",\"qty\":1},{\"materialId\":\"3007\",\"qty\":1}]");
        // Adds a row with only a name, so the bill has two material rows and one name row.
        service.addPreQuoteMaterialName(conversationId, preQuoteId, "激光测距仪");

        // true selects the two material rows, false the name-only row, and null all three; the
        // last flag keeps rows lacking a material or a price.
        assertEquals(2, service.queryMaterial(preQuoteId, true, false).size());
        assertEquals("激光测距仪", service.queryMaterial(preQuoteId, false, false).get(0).getString("materialname"));
        assertEquals(3, service.queryMaterial(preQuoteId, null, false).size());
        DynamicObjectCollection lacking = service.queryMaterial(preQuoteId, null, true);
        // Row 2 is 3007 without price or stock, and row 3 has no material.
        assertEquals(List.of(2, 3), lacking.stream().map(row -> row.getInt("seq")).collect(Collectors.toList()));

        service.queryNoMaterialId(conversationId, lacking);
        // Only the row without a material gets an intent, "新品引入", and the card carries no buttons.
        assertEquals(List.of("新品引入"), JsonUtils.deserialize(lastPushed()).findValuesAsText("purchaseIntent"));
        assertFalse(lastPushed().contains("btnInfo"));
    }

    @Test
    void purchaseTableGivesAnIntentToRowsWithoutMaterialOrPrice() {
        add("[{\"materialId\":\"3001\",\"qty\":1}]");
        service.queryNoStockOrPrice(conversationId, preQuoteId);
        // A bill with only 3001 has nothing to buy.
        assertTrue(lastPushed().contains("没有需要采购的物料。"));

        add("[{\"materialId\":\"3007\",\"materialName\":\"LED灯管\",\"qty\":1},{\"materialId\":\"3003\",\"qty\":1}]");
        service.addPreQuoteMaterialName(conversationId, preQuoteId, "激光测距仪");
        service.queryNoStockOrPrice(conversationId, preQuoteId);

        JsonNode table = JsonUtils.deserialize(lastPushed());
        // 3007 needs "价格维护" and the name-only row "新品引入"; 3003 is left out, and the table numbers
        // its rows from 1.
        assertEquals(List.of("价格维护", "新品引入"), table.findValuesAsText("purchaseIntent"));
        assertEquals(List.of("LED灯管", "激光测距仪"), table.findValuesAsText("materialName"));
        assertEquals(List.of("1", "2"), table.findValuesAsText("seq"));
        // The stored rows 3001, 3007, 3003 and the name row are flagged false, true, false, true.
        assertEquals(List.of(false, true, false, true), rows().stream().map(row -> row.getBoolean("yxdc")).collect(Collectors.toList()));
    }

    @Test
    void amountsAreRoundedHalfUpAndMayNotPassThirteenDigits() throws SQLException {
        add("[{\"materialId\":\"3001\",\"qty\":1}]");
        // Unit price 1 makes the amount equal the quantity.
        sql("update t_aiqa_prequote_entry set funitprice = 1, fqty = 9999999999999.004");

        service.confirmPreQuote(conversationId);

        // 9999999999999.004 is stored as 9999999999999.00, and the confirm text carries the bill
        // number 0001.
        assertEquals(new BigDecimal("9999999999999.00"), rows().get(0).getBigDecimal("amount").setScale(2));
        assertTrue(lastPushed().contains("您的报价单(0001)已经生成，可以前往报价列表查看，当前会话已结束。"));
        // With .005 the confirm is refused with a message instead of storing the amount.
        sql("update t_aiqa_prequote_entry set fqty = 9999999999999.005");
        KDBizException tooLarge = assertThrows(KDBizException.class, () -> service.confirmPreQuote(conversationId));
        assertEquals("物料金额过大，请调整物料数量。", tooLarge.getMessage());
    }

    /** ADDPRE on a product card with these items picked. */
    private void add(String items) {
        Msg card = new Msg();
        card.setType("product-mutil");
        card.setContent(Map.of("value", JsonUtils.deserializeObject(items, List.class)));
        service.addPreQuoteMaterial(conversationId, preQuoteId, List.of(card));
    }

    /**
     * Throws if nothing has been pushed to PAGE yet, since the index would be -1.
     */
    private static String lastPushed() {
        List<String> sent = MsgSendFactory.getSender().getSent(PAGE);
        return sent.get(sent.size() - 1);
    }

    /**
     * Loads the bill afresh each time, so every call sees what the last service call stored.
     */
    private DynamicObjectCollection rows() {
        return BusinessDataServiceHelper.loadSingle(preQuoteId, "aiqa_prequote").getDynamicObjectCollection("entryentity");
    }

    private static void sql(String sql) throws SQLException {
        try (Statement statement = H2Host.connection().createStatement()) {
            statement.execute(sql);
        }
    }
}
