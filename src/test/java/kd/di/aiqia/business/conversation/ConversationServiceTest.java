/*
 * Covers ConversationService directly: creating and re-pointing conversations, listing and editing
 * stored messages, listing a customer's conversations, grouping customers by pinyin initial,
 * merging clarify state between two messages and reading a quantity from a model reply. Each test
 * starts from a booted H2 database, a fresh RequestContext and no prompt replies. The sql helper
 * runs raw statements for cases such as a small entry id or no audited customers.
 */
package kd.di.aiqia.business.conversation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Host;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.gai.GaiPromptService;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.customer.Customer;
import kd.di.aiqia.common.utils.ConvertUtil;

class ConversationServiceTest {

    private final ConversationService service = new ConversationService();

    @BeforeEach
    void setUp() {
        H2Host.boot();
        RequestContext.set(new RequestContext());
        GaiPromptService.clear();
    }

    /**
     * Runs every statement on one Statement, which is closed afterwards.
     */
    private static void sql(String... statements) throws SQLException {
        try (Statement statement = H2Host.connection().createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }

    private long create(long customerId) {
        return ConvertUtil.toLong(service.createConversation(0L, customerId, "page-v").get("conversationId"));
    }

    @Test
    void createConversationLinksTheGivenOrAPickedCustomerAndUpdatesAnExistingOne() throws SQLException {
        Map<String, Object> given = service.createConversation(0L, 2005L, "page-v");
        long id = ConvertUtil.toLong(given.get("conversationId"));
        assertEquals("2005", ((Customer) given.get("customer")).getId());
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "aiqa_conversation");
        assertEquals("acmetradingco", row.getString("customername"));
        assertEquals(1000L, row.getDynamicObject("creator").getLong("id"));

        // No customer: one of the org's audited customers (2001-2005, not 2006 in status A) is picked.
        String picked = ((Customer) service.createConversation(0L, 0L, "page-v").get("customer")).getId();
        assertTrue(List.of("2001", "2002", "2003", "2004", "2005").contains(picked), picked);

        // Passing an existing id updates that conversation's page and returns the same id. The
        // stored customer stays 2005 even though 2001 was passed.
        assertEquals(String.valueOf(id), service.createConversation(id, 2001L, "page-other").get("conversationId"));
        row = BusinessDataServiceHelper.loadSingle(id, "aiqa_conversation");
        assertEquals("page-other", row.getString("pageid"));
        assertEquals(2005L, row.getDynamicObject("customerid").getLong("id"));

        // changeCustomer returns the id of the conversation it changed, and that id is used to
        // load it back.
        long changed = service.changeCustomer(2002L);
        assertEquals(2002L, BusinessDataServiceHelper.loadSingle(changed, "aiqa_conversation").getDynamicObject("customerid").getLong("id"));

        // No audited customer to pick: the conversation has none.
        sql("UPDATE t_bd_customer SET fstatus = 'A'");
        assertNull(BusinessDataServiceHelper.loadSingle(create(0L), "aiqa_conversation").getDynamicObject("customerid"));
    }

    @Test
    void messagesAreListedByEntryIdUpdatedAndFoundBySession() throws SQLException {
        long id = create(2001L);
        MessageData first = MessageData.txtRobotMessage("first").get(0);
        first.setSessionId("session-1");
        // Saving gives first a message id, which updateMessage uses below.
        service.saveChatRecord(id, first);
        service.saveChatRecord(id, MessageData.txtRobotMessage("second").get(0));
        // Stored last (seq 3) but with the smallest entry id, so it is listed first.
        sql("INSERT INTO t_aiqa_conversation_entry (fentryid, fid, fseq, fmessage_tag) VALUES (5, " + id
                + ", 3, '[{\"type\":\"user\",\"msg\":[{\"type\":\"text\",\"content\":\"early\"}]}]')");

        List<MessageData> messages = service.getMessageList(id, 1, 10);
        assertEquals(List.of("early", "first", "second"), messages.stream().map(MessageData::getMsgContent).collect(Collectors.toList()));

        DynamicObject conversation = BusinessDataServiceHelper.loadSingle(id, "aiqa_conversation");
        // Replaces the content of the entry saved as first, which is listed second because of the
        // inserted early entry.
        service.updateMessage(MessageData.txtRobotMessage("edited").get(0), conversation, ConvertUtil.toLong(first.getMessageId()));
        assertEquals("edited", service.getMessageList(id, 1, 10).get(1).getMsgContent());

        assertEquals(id, service.queryConversationBySessionId("session-1").getLong("id"));
        // An id with no conversation makes the listing throw.
        assertThrows(KDBizException.class, () -> service.getMessageList(42L, 1, 10));
    }

    @Test
    void conversationsAndCustomersAreGroupedByPinyinInitial() throws SQLException {
        // A customer with an empty name has no initial, so it falls under #.
        sql("INSERT INTO t_bd_customer (fid, fnumber, fname, fstatus, fcreateorg) VALUES (2007, 'CUS-0007', '', 'C', 100000)");
        long older = create(2001L);
        long newer = create(2001L);
        create(2005L);
        create(2007L);
        create(2002L);
        // Gives the older conversation the latest modify time. It is then listed first, which
        // shows the list is ordered by modify time, not by creation.
        sql("UPDATE t_aiqa_conversation SET fmodifytime = TIMESTAMP '2030-01-01 00:00:00' WHERE fid = " + older);

        // Only customer 2001's two conversations are listed, not those of the other customers.
        List<Map<String, Object>> list = service.conversationList(2001L, 1, 10);
        assertEquals(List.of(String.valueOf(older), String.valueOf(newer)), list.stream().map(m -> m.get("id")).collect(Collectors.toList()));

        List<Map<String, Object>> alphabet = service.getCurCustomerList();
        assertEquals(List.of("2005"), idsUnder(alphabet, "A"));
        assertEquals(List.of("2002"), idsUnder(alphabet, "B"));
        assertEquals(List.of("2001"), idsUnder(alphabet, "S"));
        assertEquals(List.of("2007"), idsUnder(alphabet, "#"));
    }

    @SuppressWarnings("unchecked")
    private static List<Object> idsUnder(List<Map<String, Object>> alphabet, String title) {
        return alphabet.stream().filter(bucket -> title.equals(bucket.get("title")))
                .flatMap(bucket -> ((List<Map<String, Object>>) bucket.get("groups")).stream()).map(c -> c.get("customerId")).collect(Collectors.toList());
    }

    @Test
    void checkParamsInheritsClarifyStateKeepsNoneMyNeedAndStopResets() {
        MessageData last = new MessageData();
        last.setOperateType("NONEMYNEED");
        last.setClarify(true);
        last.setClarifyType("2");
        last.setClarifyContentType("1");
        last.setSessionId("s-last");
        MessageData cur = new MessageData();
        cur.setOperateType("ADDPRE");
        cur.setSessionId("s-own");
        // NONEMYNEED in last replaces cur's ADDPRE. The clarify flag and type are inherited, and
        // last's session id replaces cur's own.
        service.checkParams(last, cur);
        assertEquals("NONEMYNEED", cur.getOperateType());
        assertTrue(cur.getClarify());
        assertEquals("2", cur.getClarifyType());
        assertEquals("s-last", cur.getSessionId());

        MessageData stop = new MessageData();
        stop.setStop(true);
        // A stop message resets clarify to false and its type to "0", whatever last holds.
        service.checkParams(last, stop);
        assertFalse(stop.getClarify());
        assertEquals("0", stop.getClarifyType());

        // A type of its own is kept; clarifying with nothing left to clarify is turned off.
        MessageData clarifyingNothing = new MessageData();
        clarifyingNothing.setClarify(true);
        clarifyingNothing.setClarifyType("");
        MessageData own = new MessageData();
        own.setClarifyType("3");
        service.checkParams(clarifyingNothing, own);
        assertTrue(own.getClarify());
        assertEquals("3", own.getClarifyType());
        MessageData next = new MessageData();
        service.checkParams(clarifyingNothing, next);
        assertFalse(next.getClarify());
        assertEquals("0", next.getClarifyType());
    }

    @Test
    void getContentNumReadsTheModelsNumberAndDefaultsToOne() {
        long promptId = 2113854674158236672L;
        // The number is read from data. A negative number, a reply that is not JSON, or no reply
        // at all each give the default of 1.
        GaiPromptService.reply(promptId, "five", "{\"data\":\"5\"}");
        GaiPromptService.reply(promptId, "negative", "{\"data\":\"-3\"}");
        GaiPromptService.reply(promptId, "prose", "about four");
        assertEquals(5, service.getContentNum("five pumps"));
        assertEquals(1, service.getContentNum("negative"));
        assertEquals(1, service.getContentNum("prose"));
        assertEquals(1, service.getContentNum("no reply configured"));
    }
}
