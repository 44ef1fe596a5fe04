/*
 * Handles operation turns by dispatching on the current message's operate type. A previous message
 * marked NONEMYNEED overrides that type. The branches select a customer, add materials to or
 * confirm the conversation's pre-quote, run pre-quote queries and notifications, or publish prompt
 * messages. Adding materials sets conversation status "B" and confirming sets "C". An unrecognized
 * operate type does nothing.
 */
package kd.di.aiqia.business.chat;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.business.job.repository.AvgPriceOfCustomerMaterialsRepository;
import kd.di.aiqia.business.job.repository.AvgPriceOfCustomerMaterialsRepositoryImpl;
import kd.di.aiqia.business.message.MessageManager;
import kd.di.aiqia.business.prequote.PreQuoteService;
import kd.di.aiqia.common.entity.chat.ChatContext;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.exception.AIAPErrorCode;
import kd.di.aiqia.common.utils.ConvertUtil;
import kd.di.aiqia.common.utils.DynamicObjectUtil;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.StringUtil;

/**
 * 操作聊天服务
 *
 */
public class OperateChatService extends AbstractChatService{

	/**
	 * 日志
	 */
	private static final Log logger = LogFactory.getLog(OperateChatService.class);
	/**
	 * 会话服务.
	 */
	private ConversationService conversationService;
	/**
	 *预报价服务
	 */
	private PreQuoteService preQuoteService;

	/**
	 * 客户参考均价物料repository
	 */
	private AvgPriceOfCustomerMaterialsRepository avgPriceOfCustomerMaterialsRepository;



	/**
	 * Each instance gets its own services, matching the one-instance-per-turn use in ChatManager.
	 */
	public OperateChatService() {
		conversationService = new ConversationService();
		preQuoteService = new PreQuoteService();
		avgPriceOfCustomerMaterialsRepository = new AvgPriceOfCustomerMaterialsRepositoryImpl();
	}





	/**
	 * Requires a previous message. That message's data is first persisted into its entry row,
	 * which also replaces the cached conversation with a fresh copy. The customer id is then read
	 * from the message's customer-radio content, set on the current message and checked against
	 * the reloaded conversation. Finally a confirmation is published using the id of the record
	 * fetched at the start.
	 */
	private void clickCustomer(ChatContext chatContext)
	{
		logger.info("OperateChatService.checkOperateType  lastMessageData={}", JsonUtils.serializeObject(chatContext));
		MessageData last = chatContext.getLast();
		DynamicObject conversation = getDyConversation();
		if (last == null) {
			throw new KDBizException(AIAPErrorCode.ERROR_NULL_LAST_CONTENT.getMessage());
		}
		updateLastMessage(Long.parseLong(last.getMessageId()), last);
		Object msgContent = last.getMsgContentByType("customer-radio");
		String content = JsonUtils.serializeObject(msgContent);
		Map<String, Object> map = JsonUtils.deserializeObject(content, Map.class);
		// The content is converted to a map and its "value" to a second map. For example,
		// {"value":{"id":"123"}} yields customerId "123".
		Map<String, Object> value = JsonUtils.deserializeObject(JsonUtils.serializeObject(map.get("value")), Map.class);
		String customerId = value.get("id").toString();
		MessageData cur = chatContext.getCur();
		cur.setCustomerId(customerId);
		conversationService.checkPreIdAndCustomerId(ConvertUtil.toLong(customerId), getDyConversation());
		List<MessageData> messageDataList = MessageData.txtRobotMessage("选择客户成功");
		MessageManager.publish(conversation.getLong("id"), messageDataList);
	}



	/**
	 * Adds the previous message's Msg list as materials to the pre-quote linked on the
	 * conversation. It then sets status "B" and saves through saveConversation, so the cached
	 * record stays current.
	 */
	private void addPre(ChatContext chatContext) {
		DynamicObject conversation = getDyConversation();
		Long conversationId = (Long) conversation.getPkValue();
		Long preQuoteId = DynamicObjectUtil.getDynamicObjectLPkValue(conversation, "prequoteid");
		MessageData last = chatContext.getLast();
		if (last == null) {
			throw new KDBizException(AIAPErrorCode.ERROR_NULL_LAST_CONTENT.getMessage());
		}

		preQuoteService.addPreQuoteMaterial(conversationId, preQuoteId, last.getMsg());
		conversation.set("conversationstatus", "B");
		saveConversation(conversation);
	}


	/**
	 * Confirms by the context's conversation id and sets status "C" on the cached record. The
	 * record is saved directly, and since it is the same cached object, the cache already holds
	 * the change.
	 */
	private void confirm(ChatContext chatContext) {
		Long conversationId = chatContext.getCurConversationId();
		DynamicObject conversation = getDyConversation();
		preQuoteService.confirmPreQuote(conversationId);
		conversation.set("conversationstatus", "C");
		SaveServiceHelper.save(new DynamicObject[]{conversation});
	}

	/**
	 * <p>采购</p>
	 *
	 */
	private void purchase() {
		// Uses the conversation's primary key and its linked pre-quote id to run the query for
		// materials lacking an id or price.
		DynamicObject conversation = getDyConversation();
		Long conversationId = (Long) conversation.getPkValue();
		Long preQuoteId = DynamicObjectUtil.getDynamicObjectLPkValue(conversation, "prequoteid");

		preQuoteService.queryNoMaterialIdOrPrice(conversationId, preQuoteId);
	}

	/**
	 * 查询聊天结果
	 * <p>
	 * 根据操作类型进行细分聊天！
	 *
	 * @param chatContext 聊天封装类
	 */
	@Override
	public void chat(ChatContext chatContext) {
		MessageData cur = chatContext.getCur();
		MessageData last = chatContext.getLast();
		String operateType = cur.getOperateType();
		String lastOperateType = last == null ? null : last.getOperateType();
		logger.info("OperateChatService.chat  cur={}",JsonUtils.serializeObject(cur));
		logger.info("OperateChatService.chat  chatContext={}",JsonUtils.serializeObject(chatContext));
		// Only a non-empty previous operate type can change the branch, and checkLastOperate
		// changes it only for NONEMYNEED.
		if (!StringUtil.isEmpty(lastOperateType)) {
			operateType = checkLastOperate(lastOperateType, operateType);
		}
		// A switch on a String compares with equals, so the case labels must match the operate
		// type exactly, including case.
		switch (operateType) {
			case "CLICKCUSTOMER":
				clickCustomer(chatContext);
				break;
			case "ADDPRE":
				addPre(chatContext);
				break;
			case "CONFIRM":
				confirm(chatContext);
				break;
			case "PURCHASE":
				purchase();
				break;
			case "NONEMYNEED":
				noneMyNeed(chatContext);
				break;
			case "PURCHASESTOCKORPRICE":
				preQuoteService.queryNoStockOrPrice(chatContext.getCurConversationId(), DynamicObjectUtil.getDynamicObjectLPkValue(getDyConversation(), "prequoteid"));
				break;
			case "DIRECTQUOTE":
				preQuoteService.directQuote(chatContext.getCurConversationId(), DynamicObjectUtil.getDynamicObjectLPkValue(getDyConversation(), "prequoteid"));
				break;
			case "NOTIFYPROCUREMENT":
				preQuoteService.notifyProcurement(chatContext.getCurConversationId(), DynamicObjectUtil.getDynamicObjectLPkValue(getDyConversation(), "prequoteid"));
				break;
			case "CONTINUEADD":
				continueAdd(chatContext);
				break;
			default:
				break;
		}

	}

	/**
	 * Publishes a prompt asking for a text description or image of the goods. It clears the
	 * operate type so the reply does not steer the next turn, and uses the CENTRE UI control.
	 */
	private void continueAdd(ChatContext chatContext) {
		DynamicObject conversation = getDyConversation();
		List<MessageData> messageDataList = MessageData.emptyTxtRobotMessage(conversation);
		MessageData messageData = messageDataList.get(0);
		messageData.setOperateType("");
		messageData.setUiControl("CENTRE");
		Msg msg = new Msg();
		msg.setType("text");
		msg.setContent("请输入商品文字描述或者上传商品图片。");
		messageData.setMsg(Collections.singletonList(msg));
		MessageManager.publish(conversation.getLong("id"), messageDataList);
	}

	/**
	 * 操作类型兼容，按上一条数据相关情况进行互补
	 * @param lastOperateType 上一条数据上的操作类型
	 * @param operateType 当前操作类型
	 * @return String
	 */
	private String checkLastOperate(String lastOperateType, String operateType) {
		// Example: last "NONEMYNEED" with current "ADDPRE" gives "NONEMYNEED"; last "CONFIRM" with
		// current "ADDPRE" gives "ADDPRE". Replies built by getMessageData carry NONEMYNEED, so
		// when such a reply is the context's last message, the next input goes to noneMyNeed
		// again.
		switch (lastOperateType) {
			case "NONEMYNEED":
				return "NONEMYNEED";
			default:
				return operateType;
		}

	}


	/**
	 * 没有我想要的响应
	 * @param chatContext 参数
	 */
	private void noneMyNeed(ChatContext chatContext) {
		// Three outcomes, checked in order. An attached file with a non-empty src gets a request
		// for a text description. Empty text, or text containing "No need", gets a prompt to
		// describe the need. Any other text is added to the pre-quote as a material name.
		MessageData cur = chatContext.getCur();
		DynamicObject conversation = getDyConversation();
		Long conversationId = chatContext.getCurConversationId();
		String inputText = getMessageFromContent(cur,"text");
		// The regex matches a double quote, so every quote left by serialization is removed; for
		// example "\"steel pipe\"" becomes "steel pipe".
		inputText = inputText.replaceAll("\\\"", "");
		logger.info("OperateChatService.noneMyNeed inputText={}",inputText);
		if (null != chatContext.getFile() && !StringUtil.isEmpty(chatContext.getFile().getString("src"))) {
			List<MessageData> messageDataList = getMessageData(conversation, "请用文字描述您需要的商品。");
			MessageManager.publish(conversation.getLong("id"), messageDataList);
		}else if(StringUtil.isEmpty(inputText) || inputText.contains("No need")){
			List<MessageData> messageDataList = getMessageData(conversation, "没有找到您需要的商品,请详细描述您的采购需求,我们为您提供以销定采服务。");
			MessageManager.publish(conversation.getLong("id"), messageDataList);
		}else {
			preQuoteService.addPreQuoteMaterialName(conversationId,
					DynamicObjectUtil.getDynamicObjectLPkValue(conversation,"prequoteid"),inputText);
		}

	}

	/**
	 * Builds a single robot text reply tagged NONEMYNEED with the TEXT UI control, so
	 * checkLastOperate sends the user's answer back to noneMyNeed.
	 */
	private List<MessageData> getMessageData(DynamicObject conversation, String text) {
		List<MessageData> messageDataList = MessageData.emptyTxtRobotMessage(conversation);
		MessageData messageData = messageDataList.get(0);
		messageData.setOperateType("NONEMYNEED");
		messageData.setUiControl("TEXT");
		Msg msg = new Msg();
		msg.setType("text");
		msg.setContent(text);
		messageData.setMsg(Collections.singletonList(msg));
		return messageDataList;
	}



}
