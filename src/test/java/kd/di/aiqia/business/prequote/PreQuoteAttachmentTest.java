/*
 * Tests PreQuoteService.getPreQuoteAttachment on a bill that setUp fills with three materials.
 * setUp creates a conversation for customer 2001 and lets checkPreIdAndCustomerId bind a pre-quote
 * to it. It then reads the bill id back and adds materials 3001, 3004 and 3005 from a
 * "product-mutil" card. The first test checks the Excel and PNG output, that both are named after
 * the company and the bill's creation date, and that later calls return the stored bytes. The
 * second test checks that any other type is refused before anything is attached.
 */
package kd.di.aiqia.business.prequote;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.H2Host;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.utils.ConvertUtil;

class PreQuoteAttachmentTest {

    private final PreQuoteService preQuoteService = new PreQuoteService();

    private long conversationId;

    private long preQuoteId;

    @BeforeEach
    void setUp() {
        H2Host.boot();
        // Gives the service a request context for this thread before any call needs one.
        RequestContext.set(new RequestContext());
        ConversationService conversationService = new ConversationService();
        conversationId = ConvertUtil.toLong(conversationService.createConversation(0L, 2001L, "page-attachment").get("conversationId"));
        // Only after this call does the conversation carry a prequoteid, which the next line
        // reads.
        conversationService.checkPreIdAndCustomerId(2001L, BusinessDataServiceHelper.loadSingle(conversationId, "aiqa_conversation"));
        preQuoteId = BusinessDataServiceHelper.loadSingle(conversationId, "aiqa_conversation").getDynamicObject("prequoteid").getLong("id");
        Msg picked = new Msg();
        picked.setType("product-mutil");
        picked.setContent(Map.of("value", List.of(Map.of("materialId", "3001", "qty", 10),
                Map.of("materialId", "3004", "qty", 25), Map.of("materialId", "3005", "qty", 3))));
        preQuoteService.addPreQuoteMaterial(conversationId, preQuoteId, new ArrayList<>(List.of(picked)));
    }

    @Test
    void excelAndImageAreMadeOnceBoundAndFoundAgain() throws Exception {
        Map<String, Object> excel = preQuoteService.getPreQuoteAttachment(conversationId, "excel");
        Map<String, Object> image = preQuoteService.getPreQuoteAttachment(conversationId, "image");

        // The file names use the bill's creation date as yyyy-MM-dd, so the expected names are
        // built from the stored value.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(
                BusinessDataServiceHelper.loadSingle(preQuoteId, "aiqa_prequote").getDate("createtime"));
        assertEquals("上海华东机电有限公司_" + date + "报价单.xlsx", excel.get("fileName"));
        assertEquals("上海华东机电有限公司_" + date + "报价单.png", image.get("fileName"));
        try (Workbook workbook = new XSSFWorkbook(new ByteArrayInputStream((byte[]) excel.get("byte")))) {
            Sheet sheet = workbook.getSheetAt(0);
            // The company name sits in row 0, column 7; headings are in row 4 with twelve cells
            // ending in "金额".
            assertEquals("上海华东机电有限公司", sheet.getRow(0).getCell(7).getStringCellValue());
            Row headings = sheet.getRow(4);
            assertEquals(12, headings.getLastCellNum());
            assertEquals("金额", headings.getCell(11).getStringCellValue());
            // The last row index is 7, so rows 5 to 7 hold the three materials; row 6, the second,
            // is 3004.
            assertEquals(7, sheet.getLastRowNum());
            assertEquals("铜芯电线", sheet.getRow(6).getCell(0).getStringCellValue());
        }
        assertNotNull(ImageIO.read(new ByteArrayInputStream((byte[]) image.get("byte"))));

        // "EXCEL" in upper case is accepted, and the repeated calls return the same bytes, so only
        // two attachments exist on the panel.
        assertArrayEquals((byte[]) excel.get("byte"), (byte[]) preQuoteService.getPreQuoteAttachment(conversationId, "EXCEL").get("byte"));
        assertArrayEquals((byte[]) image.get("byte"), (byte[]) preQuoteService.getPreQuoteAttachment(conversationId, "image").get("byte"));
        assertEquals(2, AttachmentServiceHelper.getAttachments("aiqa_prequote", preQuoteId, "attachmentpanel").size());
    }

    @Test
    void anotherTypeIsRefusedAndNothingIsMade() {
        // "pdf" is refused with a KDBizException, and the empty panel shows nothing was made
        // first.
        KDBizException refused = assertThrows(KDBizException.class, () -> preQuoteService.getPreQuoteAttachment(conversationId, "pdf"));

        assertTrue(refused.getMessage().contains("附件类型错误"));
        assertTrue(AttachmentServiceHelper.getAttachments("aiqa_prequote", preQuoteId, "attachmentpanel").isEmpty());
    }
}
