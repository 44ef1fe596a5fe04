/*
 * Answers free-chat turns by publishing the intent string that ChatManager.recognizeIntent stored
 * on the current thread, wrapped as a robot text message. The routed message supplies the session
 * id, and the cached conversation supplies the id used for publishing.
 */
package kd.di.aiqia.business.chat;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.di.aiqia.business.material.MessageRouteMessage;
import kd.di.aiqia.business.message.MessageManager;
import kd.di.aiqia.common.entity.chat.ChatContext;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.utils.IntentTypeThreadLocal;

/**
 * 闲聊服务
 *
 */
public class LeisureChatService extends AbstractChatService{

	private static final Log logger = LogFactory.getLog(LeisureChatService.class);

	/**
	 * 查询聊天结果
	 *
	 * @param chatContext 聊天封装类
	 */
	@Override
	public void chat(ChatContext chatContext) {
		super.chat(chatContext);
		MessageRouteMessage messageRouteMessage = new MessageRouteMessage();
		MessageData messageData = messageRouteMessage.routeMessage(chatContext);
		String sessionId = messageData.getSessionId();
		MessageData resultData = new MessageData();
		String intentType = IntentTypeThreadLocal.getIntentType();
		logger.info("LeisureChatService.chat闲聊获取结果 intentType: {}", intentType);
		DynamicObject conversation = getDyConversation();
		List<MessageData> returnList = MessageData.txtRobotMessage(intentType);
		// When no conversation is cached, nothing is published and the client receives no reply
		// for this turn.
		if (conversation != null){
			Long conversationId = conversation.getLong("id");
			String converId = String.valueOf(conversationId);
			logger.info("LeisureChatService.chat闲聊获取结果 resultData: {}");
			MessageData msgData = returnList.get(0);
			msgData.setSessionId(sessionId);
			msgData.setConversationId(converId);
			MessageManager.publish(conversationId, returnList);
		}
	}

}
