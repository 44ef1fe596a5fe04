/*
 * Checks that an uploaded xlsx sheet becomes entry rows of a conversation's pre-quote and is
 * pushed once to the page that subscribed. setUp boots H2, sets a fresh request context and clears
 * the sender's record. It then creates a conversation for customer 2001 on page "page-excel", ties
 * a pre-quote to it, reads that pre-quote's id and subscribes the page. Each step uses the
 * previous step's result, so their order is fixed. Each test builds a workbook in memory with xlsx
 * and passes it to excelExtractInfo. It then reads the stored entries through rows() and the
 * pushed messages through the sender.
 */
package kd.di.aiqia.business.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Statement;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.H2Host;
import kd.bos.exception.KDBizException;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.business.message.MessageManager;
import kd.di.aiqia.common.utils.ConvertUtil;

class ExcelExtractInfoServiceTest {

    /**
     * Both ids are set again in each setUp, so a test never sees another test's conversation or
     * pre-quote.
     */
    private long conversationId;

    private long preQuoteId;

    @BeforeEach
    void setUp() {
        H2Host.boot();
        RequestContext.set(new RequestContext());
        // The tests count messages by page name (1, 2 or none), so the record must start empty or
        // pushes from earlier tests would be counted.
        MsgSendFactory.getSender().clear();
        ConversationService conversationService = new ConversationService();
        conversationId = ConvertUtil.toLong(conversationService.createConversation(0L, 2001L, "page-excel").get("conversationId"));
        // The next step reads prequoteid from the reloaded conversation, so this call has to leave
        // one set; otherwise getDynamicObject gives null and setUp fails on getLong.
        conversationService.checkPreIdAndCustomerId(2001L, BusinessDataServiceHelper.loadSingle(conversationId, "aiqa_conversation"));
        preQuoteId = BusinessDataServiceHelper.loadSingle(conversationId, "aiqa_conversation").getDynamicObject("prequoteid").getLong("id");
        // The tests read pushes back under the same page name used here.
        MessageManager.subscribe(conversationId, "page-excel");
    }

    @Test
    void sheetRowsAreLookedUpAddedAndPushedAsTheQuoteCard() throws Exception {
        // The header row mixes Chinese with the English "Brand", and two data rows follow; the
        // test expects both rows to resolve, to materials 3004 and 3006.
        ExcelExtractInfoService.excelExtractInfo(conversationId, preQuoteId,
                xlsx(new Object[] {"名称", "Brand", "型号"}, new Object[] {"铜芯电线", "远航", "BV-2.5"}, new Object[] {"台式钻床", "金刚", "Z4116"}));

        List<String> pushed = MsgSendFactory.getSender().getSent("page-excel");
        assertEquals(1, pushed.size());
        assertTrue(pushed.get(0).contains("\"type\":\"quotation-edit\""));
        assertTrue(pushed.get(0).contains("\"materialId\":\"3004\""));
        assertTrue(pushed.get(0).contains("\"materialId\":\"3006\""));
        // rows() loads the pre-quote again, so this counts stored entries, not just the pushed
        // card.
        assertEquals(2, rows().size());
    }

    @Test
    void headerSynonymsIgnoreCaseAndNumberAndBooleanCellsAreText() throws Exception {
        // The seeded model is the text '16' and the brand is 'true'. xlsx writes the number 16 as
        // the numeric cell 16.0 and true as a boolean cell, so the row can match only if those
        // cells are read as "16" and "true".
        try (Statement statement = H2Host.connection().createStatement()) {
            statement.execute("INSERT INTO t_bd_material (fid, fname, fmodelnum, fbaseunit, fpicturefield) VALUES (3009, '接线端子', '16', 11, '/material/p9.png')");
            statement.execute("INSERT INTO t_aiqa_goodsinfo (fid, fmaterial, fbrand, fprice) VALUES (4009, 3009, 'true', 1.5)");
        }

        // The headers use odd letter case, and one header is the number 2024 with the value 5
        // under it; that extra column must not stop the row from matching material 3009.
        ExcelExtractInfoService.excelExtractInfo(conversationId, preQuoteId,
                xlsx(new Object[] {"sPECIFICATION", "物料名称", "bRAND", 2024}, new Object[] {16, "接线端子", true, 5}));

        DynamicObjectCollection rows = rows();
        assertEquals(1, rows.size());
        assertEquals(3009L, rows.get(0).getDynamicObject("materialid").getLong("id"));
        assertEquals("true", rows.get(0).getString("brand"));
    }

    @Test
    void aRowNamingNoMaterialIsPassedOverAndASheetAddedAgainMerges() throws Exception {
        // Both uploads carry the same two rows; the second row, "电焊机", is expected to find no
        // material and be skipped.
        for (int upload = 0; upload < 2; upload++) {
            ExcelExtractInfoService.excelExtractInfo(conversationId, preQuoteId,
                    xlsx(new Object[] {"名称", "品牌", "型号"}, new Object[] {"铜芯电线", "远航", "BV-2.5"}, new Object[] {"电焊机", "远航", "WS-200"}));
        }

        // After two uploads of one matching row, a single entry is expected, so the second upload
        // merges with the first instead of adding a copy; each upload still pushes its own card.
        assertEquals(1, rows().size());
        assertEquals(2, MsgSendFactory.getSender().getSent("page-excel").size());
    }

    @Test
    void anEmptySheetAndARowWithOnlyABrandAddNothing() {
        // xlsx() with no arrays gives a sheet with no rows at all, and this is expected to fail
        // with the message checked below.
        KDBizException empty = assertThrows(KDBizException.class,
                () -> ExcelExtractInfoService.excelExtractInfo(conversationId, preQuoteId, xlsx()));
        // The null name creates no cell, so this row holds only a brand, and a different message
        // is expected than for the empty sheet.
        KDBizException brandOnly = assertThrows(KDBizException.class,
                () -> ExcelExtractInfoService.excelExtractInfo(conversationId, preQuoteId,
                        xlsx(new Object[] {"名称", "品牌"}, new Object[] {null, "远航"})));

        assertEquals("抱歉, 请先选择物料。", empty.getMessage());
        assertEquals("参数错误。", brandOnly.getMessage());
        // Neither failure may leave an entry stored or a message sent.
        assertTrue(rows().isEmpty());
        assertTrue(MsgSendFactory.getSender().getSent("page-excel").isEmpty());
    }

    /**
     * Loads the pre-quote afresh on each call, so each call reflects what is stored at that
     * moment.
     */
    private DynamicObjectCollection rows() {
        return BusinessDataServiceHelper.loadSingle(preQuoteId, "aiqa_prequote").getDynamicObjectCollection("entryentity");
    }

    /**
     * Each array becomes one row in order, starting at row 0, so the first array acts as the
     * header row. No arrays give an empty sheet.
     */
    private static InputStream xlsx(Object[]... rows) throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            for (int rowIndex = 0; rowIndex < rows.length; rowIndex++) {
                Row row = sheet.createRow(rowIndex);
                for (int cellIndex = 0; cellIndex < rows[rowIndex].length; cellIndex++) {
                    Object value = rows[rowIndex][cellIndex];
                    // Every Number is stored as a double, so 16 and 2024 become numeric cells.
                    if (value instanceof Number) {
                        row.createCell(cellIndex).setCellValue(((Number) value).doubleValue());
                    } else if (value instanceof Boolean) {
                        row.createCell(cellIndex).setCellValue((Boolean) value);
                    } else if (value != null) {
                        // A value of any other type fails this cast with a ClassCastException;
                        // null is skipped, leaving no cell at that index.
                        row.createCell(cellIndex).setCellValue((String) value);
                    }
                }
            }
            // The workbook is written before the try closes it, and toByteArray copies the bytes,
            // so the returned stream stays readable after both resources close.
            workbook.write(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }
}
