package kd.di.aiqia.business.message;

import java.util.List;

import kd.di.aiqia.common.entity.chat.MessageData;

/**
 * Receives the messages published for a conversation, along with the page currently subscribed to
 * it.
 */
public interface MessageListener {

    /**
     * 处理执行消息
     * @param conversationId 会话id
     * @param pageId pageId
     * @param messageList
     */
    void execMessage(Long conversationId, String pageId, List<MessageData> messageList);
}
