/*
 * Routes each incoming chat turn to a newly built chat service. It subscribes the page to the
 * conversation id, picks a base type from the current message (clarify flag, then operate type,
 * then talk), and, unless the turn is an operation or carries a file, asks the LLM for an intent
 * that can switch the turn to the product-expert or leisure service. The chosen service then runs
 * init, preChat and chat in that order. Any exception is turned into a robot text reply published
 * to the same conversation, and the intent thread-local is always cleared at the end.
 */
package kd.di.aiqia.business.chat;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.di.aiqia.business.material.ClarifyDataResolveService;
import kd.di.aiqia.business.material.MessageRouteMessage;
import kd.di.aiqia.business.message.MessageManager;
import kd.di.aiqia.common.assertion.Assert;
import kd.di.aiqia.common.entity.chat.ChatContext;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.enums.ChatTypeEnum;
import kd.di.aiqia.common.exception.AIAPErrorCode;
import kd.di.aiqia.common.exception.BusinessException;
import kd.di.aiqia.common.utils.ChatUtils;
import kd.di.aiqia.common.utils.IntentTypeThreadLocal;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.StringUtil;

/**
 * 会话管理器
 * <p>
 * 会话时按消息类型区分
 * 1. 闲聊
 * 2. 澄清
 * 3. 操作
 * 4. 问答
 */
public final class ChatManager {
    /**
     * 日志！
     */
    private static final Log log = LogFactory.getLog(ChatManager.class);

    private ChatManager(){
        throw new IllegalStateException("Utility class");
    }
    /**
     * 意图识别的常量
     */
    private static final Long INTENTION_PROMPT = 2145755049559588864L;


    /**
     * 对于不同状态的会话，根据类型传入最终的LLM服务来进行聊天；每次会话新建服务，服务的字段只属于本次会话
     */
    private static final Map<String, Supplier<AbstractChatService>> chatServiceMap = new LinkedHashMap<>();
    static {
        // Each supplier builds a new service, so the cached conversation fields of one turn are
        // never shared with another. getChatType only yields CLARIFY, OPERATE or TALK, so the
        // PRODUCT_EXPERT and CHAT entries are reached only through intent routing.
        chatServiceMap.put(ChatTypeEnum.TALK.getValue(),  TalkChatService::new);
        chatServiceMap.put(ChatTypeEnum.CLARIFY.getValue(),  ClarifyChatService::new);
        chatServiceMap.put(ChatTypeEnum.OPERATE.getValue(),  OperateChatService::new);
        chatServiceMap.put(ChatTypeEnum.PRODUCT_EXPERT.getValue(), ProductExpertService::new);
        chatServiceMap.put(ChatTypeEnum.CHAT.getValue(), LeisureChatService::new);
    }


    /**
     * 获取会话类型
     * @param cur 参数
     * @return 会话类型
     */
    private static ChatTypeEnum getChatType(MessageData cur)
    {
        // The clarify flag wins over the operate type. A message with clarify true and operate
        // type "ADDPRE" is CLARIFY; with clarify false and "ADDPRE" it is OPERATE; with clarify
        // false and a blank operate type it is TALK.
        Assert.notNull(cur, "消息内容为空!");
        boolean clarify = cur.getClarify();
        String operateType = cur.getOperateType();
        ChatTypeEnum chatType;
        if(clarify){
            chatType = ChatTypeEnum.CLARIFY;
        }else if(StringUtil.isNotBlank(operateType)){
            chatType = ChatTypeEnum.OPERATE;
        }else {
            chatType = ChatTypeEnum.TALK;
        }
        return chatType;
    }
    /**
     * 会话聊天
     *
     * @param chatContext 聊天上下文
     */
    public static void chat(ChatContext chatContext) {
        // A null context returns before subscribing, so nothing is published to the client.
        if(chatContext == null)
        {
            return;
        }


        log.info("会话调用上下文信息：{}", JsonUtils.serializeObject(chatContext));
        Long conversationId = chatContext.getCurConversationId();
        String pageId = chatContext.getPageId();
        // 利用会话的conversationId订阅来消息来源，以便在调用LLM完成后返回
        MessageManager.subscribe(conversationId, pageId);
        try {
            MessageData cur = chatContext.getCur();
            ChatTypeEnum chatType = getChatType(cur);
            Supplier<AbstractChatService> chatService = null;
            // Intent recognition is skipped for operations and for turns with an attached file;
            // those always use the service mapped from the base chat type.
            if(ChatTypeEnum.OPERATE != chatType && null == chatContext.getFile()) {
                String intendType = recognizeIntent(chatContext);
                chatService = getProductOrChatService(chatContext, chatService, intendType);
            }

            // Used when no intent was recognized, or when the intent-based lookup found no entry
            // in the map.
            if(chatService == null) {
                chatService = chatServiceMap.get(chatType.getValue());
            }

            Assert.notNull(chatService, AIAPErrorCode.ERROR_NO_UNDERSTANDING);
            // The order matters: preChat and the subclasses' chat methods rely on the conversation
            // record and ConversationService that init sets up.
            AbstractChatService turnService = chatService.get();
            turnService.init(chatContext);
            turnService.preChat(chatContext);
            turnService.chat(chatContext);
        } catch (BusinessException e) {
            log.error("会话过程存在异常，大模型资源不足：{}", e.getMessage(), e);
            List<MessageData> returnMessageList = MessageData.txtRobotMessage("大模型资源不足，请联系管理员");
            MessageManager.publish(conversationId, returnMessageList);
        } catch (Exception e) {
            log.error("会话过程存在异常：{}", e.getMessage(), e);
            List<MessageData> returnMessageList = MessageData.txtRobotMessage("服务器繁忙, 请稍后重试");
            MessageManager.publish(conversationId, returnMessageList);
        } finally {
            // Clears the intent that recognizeIntent stored, so a pooled thread does not carry it
            // into a later request.
            IntentTypeThreadLocal.removeIntentType();
        }
    }

    /**
     * <p>根据意图类型获取chat service</p>
     *
     */
    private static Supplier<AbstractChatService> getProductOrChatService (ChatContext chatContext,Supplier<AbstractChatService> chatService,String intendType){

        // An empty intent returns the incoming supplier (null from the caller), which leads to the
        // type-based fallback. An intent containing the product-expert value selects
        // ProductExpertService. One containing the START_SELECTINT value is looked up using the
        // whole intent string. Any other non-empty intent selects the leisure chat service.
        if(StringUtil.isNotEmpty(intendType)) {
            if(intendType.contains(ChatTypeEnum.PRODUCT_EXPERT.getValue()) || intendType.contains(ChatTypeEnum.START_SELECTINT.getValue())) {
                chatService = chatServiceMap.get(intendType.contains(ChatTypeEnum.PRODUCT_EXPERT.getValue()) ? ChatTypeEnum.PRODUCT_EXPERT.getValue() : intendType);
            }else {
                chatService = chatServiceMap.get(ChatTypeEnum.CHAT.getValue());
            }
         }

        return chatService;
    }


    /**
     * <p>识别意图</p>
     *
     */
    private static String recognizeIntent (ChatContext chatContext){

        // Routes the message, extracts its clarify content and sends that content as text to the
        // LLM once, with an empty parameter map and the intention prompt.
        HashMap<String, String> paramMap = new HashMap<>(16);
        MessageRouteMessage messageRouteMessage = new MessageRouteMessage();
        MessageData messageData = messageRouteMessage.routeMessage(chatContext);
        Object clarifyContent = ClarifyDataResolveService.getClarifyContent(messageData);
        String intendType = ChatUtils.queryLLMOnce(clarifyContent.toString(), paramMap, INTENTION_PROMPT);
        log.info("ChatManager#recognizeIntent识别到的意图为：{}", intendType);
        // The raw intent is kept on the thread because LeisureChatService reads it later in the
        // same request and sends it back as its reply text.
        IntentTypeThreadLocal.setIntentType(intendType);

        return intendType;
    }



}
