package kd.di.aiqia.business.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.H2Host;
import kd.bos.example.QuoteAssistantExample;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.utils.ConvertUtil;

class OperateChatServiceTest {

    private long conversationId;

    @BeforeEach
    void setUp() {
        H2Host.boot();
        conversationId = ConvertUtil.toLong(new ConversationService().createConversation(0L, 2001L, "page-op").get("conversationId"));
    }

    @Test
    void continueAddAsksForADescription() {
        MessageData cur = new MessageData();
        cur.setOperateType("CONTINUEADD");
        cur.setCustomerId("2001");

        List<String> pushed = QuoteAssistantExample.turn(conversationId, "page-op", cur, null, null);

        assertEquals(1, pushed.size());
        assertTrue(pushed.get(0).contains("请输入商品文字描述或者上传商品图片。"));
        assertTrue(pushed.get(0).contains("\"uiControl\":\"CENTRE\""));
    }
}
