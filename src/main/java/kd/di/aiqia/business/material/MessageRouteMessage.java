/*
 * Chooses which message of a chat turn carries the clarification state to act on: the previous
 * message or the current one. routeMessage decides from the previous message's clarify type and
 * saves brand-clarified messages back to their conversation. It then copies a select-material or
 * add-material content type from the current message onto the chosen one.
 */
package kd.di.aiqia.business.material;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.common.entity.chat.ChatContext;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.enums.ClarifyAttrTypeEnum;
import kd.di.aiqia.common.enums.ClarifyContentTypeEnum;
import kd.di.aiqia.common.utils.JsonUtils;

public class MessageRouteMessage {

	protected static final Log logger = LogFactory.getLog(MessageRouteMessage.class);

	public MessageData routeMessage(ChatContext chatContext) {
		ConversationService conversationService = new ConversationService();
		MessageData lastMessage = chatContext.getLast();
		String clarifyType = lastMessage.getClarifyType();
		// The current message is used when the previous one needed no attribute clarification (not
		// clarified, name, quantity or no type), or when brand, model or material was pending and
		// the user now adds a material.
		if (ClarifyAttrTypeEnum.NOT_CLARIFIED.getCode().equals(clarifyType)
				|| ClarifyAttrTypeEnum.NAME_CLARIFIED.getCode().equals(clarifyType)
				|| ClarifyAttrTypeEnum.QUANTITY_CLARIFIED.getCode().equals(clarifyType)
				|| StringUtils.isEmpty(clarifyType)
				|| this.selectAddMaterial(clarifyType, chatContext.getCur().getClarifyContentType())) {
			logger.info("AbstractIMaterialService routeMessage use currentMaessage");
			lastMessage = chatContext.getCur();
		}
		String conversationId = lastMessage.getConversationId();
		// Tests the previous message's clarify type even if the current message was chosen above;
		// a missing message id is passed as 0.
		if (ClarifyAttrTypeEnum.BRAND_CLARIFIED.getCode().equals(clarifyType)
				&& StringUtils.isNotEmpty(conversationId)) {
			DynamicObject conversion = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(conversationId), "aiqa_conversation");
			conversationService.updateMessage(lastMessage, conversion, lastMessage.getMessageId() == null? 0: Long.parseLong(lastMessage.getMessageId()));
		}
		MessageData cur = chatContext.getCur();
		// The chosen message is changed in place, taking the current content type only when that
		// type is select-material or add-material and differs from its own.
		if (!ClarifyContentTypeEnum.SELECT_MATERIAL.getCode().equals(lastMessage.getClarifyContentType())
				&& ClarifyContentTypeEnum.SELECT_MATERIAL.getCode().equals(cur.getClarifyContentType())) {
			lastMessage.setClarifyContentType(cur.getClarifyContentType());
		}
		if (!ClarifyContentTypeEnum.ADD_MATERIAL.getCode().equals(lastMessage.getClarifyContentType())
				&& ClarifyContentTypeEnum.ADD_MATERIAL.getCode().equals(cur.getClarifyContentType())) {
			lastMessage.setClarifyContentType(cur.getClarifyContentType());
		}

		logger.info("routeMessage result lastMessage: {}", JsonUtils.serializeObject(lastMessage));
		return lastMessage;
	}

	/**
	 * True when a brand, model or material clarification is pending and the current message asks
	 * to add a material.
	 */
	private boolean selectAddMaterial(String clarifyType, String curClarifyContentType) {
		return (ClarifyAttrTypeEnum.BRAND_CLARIFIED.getCode().equals(clarifyType)
				|| ClarifyAttrTypeEnum.MODEL_CLARIFIE.getCode().equals(clarifyType)
				|| ClarifyAttrTypeEnum.MATERIAL_CLARIFIED.getCode().equals(clarifyType))
				&& ClarifyContentTypeEnum.ADD_MATERIAL.getCode().equals(curClarifyContentType);
	}
}
