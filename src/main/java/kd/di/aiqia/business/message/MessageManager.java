/*
 * Routes published messages for a conversation to the page that subscribed to it. subscribe stores
 * the page id in the distributed sessionless cache under a key built from a fixed prefix and the
 * conversation id. publish reads that key back and, if it finds a page id, calls every registered
 * listener in registration order. The static listener list is shared by all callers and gets a
 * ConversationListener when the class loads. A conversation needs a subscribe before its publish,
 * or publish does nothing.
 */
package kd.di.aiqia.business.message;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.di.aiqia.business.chat.ChatManager;
import kd.di.aiqia.common.assertion.Assert;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.StringUtil;

public final class MessageManager {

    private static final Log log = LogFactory.getLog(ChatManager.class);
    private static final String MESSAGE_MANAGER_PREFIX = "QA_CHAT_MESSAGE_MANAGER";
    /**
     * Listeners are only ever added, never removed, so each one stays active for the life of the
     * class.
     */
    private final static List<MessageListener> messageListeners = new ArrayList<>();
    static {
        // Registering in the static initializer puts the default listener in place before the
        // first publish can run.
        MessageManager.addListener(new ConversationListener());
    }

    private MessageManager() {
        throw new IllegalStateException("Utility class");
    }

    public static void addListener(MessageListener messageListener) {
        messageListeners.add(messageListener);
    }

    public static void subscribe(Long conversationId, String pageId) {
        if (log.isInfoEnabled()) {
            log.info("kd.di.aiqia.message.business.MessageManager#subscribe#params.\n" +
                    "conversationId:{}.\n" +
                    "pageId:{}", conversationId, pageId);
        }
        // A zero or negative conversation id, or a blank page id, fails the assertion before the
        // cache is touched.
        Assert.isTrue(conversationId > 0 && StringUtil.isNotBlank(pageId), "会话id和pageId非法");
        // Conversation 42 maps to the key "QA_CHAT_MESSAGE_MANAGER:42". Subscribing again for the
        // same conversation overwrites the page id, so only the latest page receives messages.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().put(String.format("%s:%s", MESSAGE_MANAGER_PREFIX, conversationId), pageId);

    }

    public static void publish(Long conversationId, List<MessageData> messageDataList) {
        if (log.isInfoEnabled()) {
            log.info("kd.di.aiqia.message.business.MessageManager#publish#params.\n" +
                            "conversationId:{}.\n" +
                            "messageDataList:{}", conversationId,
                    JsonUtils.serializeObject(messageDataList));
        }
        // The key format must match the one in subscribe, or the lookup will not find the stored
        // page id.
        String pageId = (String) CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().get(String.format("%s:%s", MESSAGE_MANAGER_PREFIX, conversationId));
        // With no subscribed page, the messages are dropped and no listener runs.
        if (StringUtil.isBlank(pageId)) {
            return;
        }
        for (MessageListener messageListener : messageListeners) {
            messageListener.execMessage(conversationId, pageId, messageDataList);
        }

    }
}
