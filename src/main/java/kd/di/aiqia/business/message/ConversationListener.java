/*
 * Saves each robot message of a conversation as a chat record, then pushes the whole batch to one
 * page in a single send. execMessage stamps every message with the conversation id and the robot
 * type, and tries to persist it through the conversation service. Whatever list results from those
 * saves is wrapped in a success result, serialized, and sent to the page id through the platform
 * message sender. MessageManager registers an instance of this class as a listener and hands it
 * each publication.
 */
package kd.di.aiqia.business.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.util.CollectionUtils;
import kd.di.aiqia.business.chat.ChatManager;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.enums.ChatUserTypeEnum;
import kd.di.aiqia.common.iframe.entity.MessageResult;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.StringUtil;

public class ConversationListener implements MessageListener {
    private static final Log log = LogFactory.getLog(ChatManager.class);
    /**
     * The no-argument constructor creates its own ConversationService; the other constructor takes
     * one that is passed in.
     */
    private final ConversationService conversationService;


    public ConversationListener(ConversationService conversationService) {
        this.conversationService = conversationService;
    }

    public ConversationListener() {
        this.conversationService = new ConversationService();
    }

    @Override
    public void execMessage(Long conversationId, String pageId, List<MessageData> messageDataList) {
        // A null or empty list, or a blank page id, returns before anything is saved or sent.
        if (CollectionUtils.isEmpty(messageDataList) || StringUtil.isBlank(pageId)) {
            return;
        }
        ArrayList<MessageData> returnList = new ArrayList<>();
        for (MessageData messageData : messageDataList) {
            // String.valueOf on the boxed Long turns a null conversation id into the text "null".
            messageData.setConversationId(String.valueOf(conversationId));
            // Each message is marked as a robot message, whatever type it arrived with.
            messageData.setType(ChatUserTypeEnum.ROBOT.getValue());
            // The message is added before the save so that the catch below can replace the last
            // element.
            returnList.add(messageData);
            try {
                conversationService.saveChatRecord(conversationId, messageData);
            } catch (Exception e) {
                // A failed save replaces that message with one robot text message holding the
                // error text; the messages before and after it are pushed as they are.
                returnList.set(returnList.size() - 1, MessageData.txtRobotMessage(e.getMessage()).get(0));
            }
        }
        // The payload is a map with "a" set to "aipachat" and "p" set to a one-element list
        // holding the success result. It is wrapped in a one-element set before serialization.
        Map<String, Object> map = new HashMap<>();
        map.put("a", "aipachat");
        map.put("p", Collections.singletonList(MessageResult.success(returnList)));
        Set<Map<String, Object>> msgSet = Collections.singleton(map);
        String msgStr = JsonUtils.serializeObject(msgSet);
        if (log.isInfoEnabled()) {
            log.info("kd.di.aiqia.message.business.ConversationListener#execMessage#msg object.\nmsg:{}。", msgStr);
        }
        // There is one send per call, made after every save has been tried, so failed saves still
        // reach the page as error text.
        MsgSendFactory.getSender().send(pageId, msgStr);
    }
}
