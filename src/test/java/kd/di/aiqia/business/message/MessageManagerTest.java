/*
 * Tests MessageManager.publish on a conversation that setUp creates for customer 2001 and page
 * "page-messages". A published robot message is saved as a conversation entry row and pushed
 * through the MsgSendFactory sender to the page the conversation is subscribed to. Without a
 * subscription nothing is saved and nothing is pushed. Clearing the sender in setUp makes each
 * test see only its own pushes.
 */
package kd.di.aiqia.business.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.H2Host;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.utils.ConvertUtil;

class MessageManagerTest {

    private long conversationId;

    @BeforeEach
    void setUp() {
        H2Host.boot();
        MsgSendFactory.getSender().clear();
        // createConversation returns a map whose "conversationId" is converted to a long for the
        // loads below.
        conversationId = ConvertUtil.toLong(new ConversationService().createConversation(0L, 2001L, "page-messages").get("conversationId"));
    }

    @Test
    void publishSavesRobotRecordsAndPushesToTheSubscribedPage() {
        // Ties the conversation to the page; the second test shows that publish does nothing
        // without this.
        MessageManager.subscribe(conversationId, "page-messages");
        MessageManager.publish(conversationId, MessageData.txtRobotMessage("first"));
        MessageManager.publish(conversationId, MessageData.txtRobotMessage("second"));

        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(conversationId, "aiqa_conversation")
                .getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        DynamicObject first = rows.get(0);
        DynamicObject second = rows.get(1);
        assertEquals("first", first.getString("message"));
        assertEquals("robot", second.getString("usertype"));
        assertTrue(second.getString("message_tag").contains("\"content\":\"second\""));
        // The entries form a chain: the first has parent 0 and each later one points at the entry
        // before it.
        assertEquals(0L, first.getLong("parentid"));
        assertEquals(first.getLong("id"), second.getLong("parentid"));

        List<String> pushed = MsgSendFactory.getSender().getSent("page-messages");
        assertEquals(2, pushed.size());
        // Each push is a JSON array whose element has action "aipachat" and a parameter list
        // carrying the conversation id as a string.
        assertTrue(pushed.get(1).startsWith("[{"));
        assertTrue(pushed.get(1).contains("\"a\":\"aipachat\""));
        assertTrue(pushed.get(1).contains("\"p\":[{"));
        assertTrue(pushed.get(1).contains("\"conversationId\":\"" + conversationId + "\""));
    }

    @Test
    void publishWithoutAPageSavesAndPushesNothing() {
        MessageManager.publish(conversationId, MessageData.txtRobotMessage("nobody listens"));

        assertTrue(BusinessDataServiceHelper.loadSingle(conversationId, "aiqa_conversation")
                .getDynamicObjectCollection("entryentity").isEmpty());
        assertTrue(MsgSendFactory.getSender().getSent("page-messages").isEmpty());
    }
}
