/*
 * Handles clarification turns by passing the whole context to the material service. On success it
 * stores the returned session id on the conversation, with an empty page id, and saves the record.
 * On failure it publishes the service's message as a robot reply, carrying the clarification
 * fields the service returned.
 */
package kd.di.aiqia.business.chat;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.business.material.IMaterialService;
import kd.di.aiqia.business.material.MaterialAbilityServiceImpl;
import kd.di.aiqia.business.message.MessageManager;
import kd.di.aiqia.common.entity.chat.ChatContext;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.material.MaterialData;
import kd.di.aiqia.common.utils.JsonUtils;

/**
 * 澄清聊天服务
 *
 */
public class ClarifyChatService extends AbstractChatService{

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(ClarifyChatService.class);
    /**
     * 物料服务接口
     */
    private final IMaterialService materialService = new MaterialAbilityServiceImpl();
    /**
     * 会话 服务
     */
    private final ConversationService conversationService = new ConversationService();

    /**
     * 查询聊天结果
     *
     * @param chatContext 聊天封装类
     */
    @Override
    public void chat(ChatContext chatContext) {
        DynamicObject conversation = getDyConversation();
        MaterialData execute = materialService.execute(chatContext);
        logger.info("ClarifyChatService.chat execute={}", JsonUtils.serializeObject(execute));
        // An error code of 0 is the only success case. No reply is published here, and the updated
        // record becomes the cached conversation through saveConversation.
        if (execute.getErrCode() == 0) {
            String curSessionId = execute.getSessionId();
            conversationService.updateConversationPageIdAndSessionId(conversation,"",curSessionId);
            saveConversation(conversation);
        } else {
            // Only the first message produced by txtRobotMessage is enriched with the clarify
            // type, content type, session, pre-quote and conversation ids that the material
            // service returned.
            List<MessageData> returnList = MessageData.txtRobotMessage(execute.getMessage());
            MessageData msgData = returnList.get(0);
            msgData.setClarify(execute.isClarify());
            msgData.setClarifyType(execute.getClarifyType());
            msgData.setClarifyContentType(execute.getClarifyContentType());
            msgData.setSessionId(execute.getSessionId());
            msgData.setPreQuoteId(execute.getPreQuoteId());
            msgData.setConversationId(execute.getConversationId());
            MessageManager.publish(conversation.getLong("id"), returnList);
        }
    }
}
