/*
 * Serves as the base chat service that per-turn services extend. init must run first: it reads the
 * conversation id from the current message, loads that "aiqa_conversation" record, caches it and
 * the id, and creates the ConversationService that preChat uses. preChat then marks the current
 * message as a user message, saves it as a chat record and, when there is a previous message,
 * updates that message on the cached conversation. The chat method here does nothing, so
 * subclasses supply the reply and use the protected helpers to read, reload, update and save the
 * cached conversation record.
 */
package kd.di.aiqia.business.chat;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.common.entity.chat.ChatContext;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.enums.ChatUserTypeEnum;
import kd.di.aiqia.common.utils.ConvertUtil;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.StringUtil;

/**
 * 会话服务类。
 *
 */
public class  AbstractChatService implements ChatService {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(AbstractChatService.class);

    /**
     * 会话单据
     */
    private DynamicObject dyConversation = null;
    /**
     * 会话单ID
     */
    private Long conversationId = 0L;
    /**
     * 会话服务
     */
    private ConversationService conversationService;

    /**
     * Reloads the conversation by the id stored in init, so changes made elsewhere since init are
     * included, and replaces the cached record with the fresh copy; throws when no record exists
     * for that id.
     */
    private DynamicObject getUpdateConversation()
    {
        DynamicObject tempConversation = BusinessDataServiceHelper.loadSingle(conversationId,"aiqa_conversation");
        if(tempConversation == null)
        {
            throw new KDException(new ErrorCode("","not valid conversation"));
        }

        dyConversation = tempConversation;
        return getDyConversation();
    }

    /**
     * 初始化信息，如获取会话单等
     *
     * @param chatContext 上下文
     */
    public void init(ChatContext chatContext) {
        if(chatContext == null)
        {
            throw new KDException(new ErrorCode("","not valid chat context"));
        }
        MessageData curData = chatContext.getCur();
        if (curData == null){
            throw new KDException(new ErrorCode("","not valid message"));
        }
        String defaultConversionId = curData.getConversationId();

        logger.info("AbstractChatService.init conversationId :{}",defaultConversionId);

        if(StringUtil.isBlank(defaultConversionId))
        {
            throw new KDException(new ErrorCode("","not valid conversationId"));
        }


        // Long.parseLong throws NumberFormatException for a non-numeric id, so only numeric
        // conversation ids get past this point.
        DynamicObject tempConversation = BusinessDataServiceHelper.loadSingle(Long.parseLong(defaultConversionId),"aiqa_conversation");
        if(tempConversation == null)
        {
            throw new KDException(new ErrorCode("","not valid conversation"));
        }

        dyConversation = tempConversation;
        conversationId = Long.valueOf(defaultConversionId);
        // preChat calls this service, so preChat fails if init has not run first.
        conversationService = new ConversationService();
    }

    /**
     * 消息处理前的预处理
     *
     * @param chatContext 上下文
     */
    public void preChat(ChatContext chatContext) {
        if (chatContext == null || chatContext.getCur() == null){
            return;
        }
        MessageData curMessage = chatContext.getCur();
        // The incoming message is always stored as a user message, whatever type the client sent.
        curMessage.setType(ChatUserTypeEnum.USER.getValue());
        //保存用户发送的消息内容
        conversationService.saveChatRecord(chatContext.getCurConversationId(),curMessage);
        // The previous message is written onto the cached conversation, keyed by its own message
        // id converted to a Long.
        if (chatContext.getLast() != null) {
            conversationService.updateMessage(chatContext.getLast(),getDyConversation(),ConvertUtil.toLong(chatContext.getLast().getMessageId()));
        }

        logger.info("AbstractChatService.preChat conversionId :{}",getDyConversation().getLong("id"));
    }


    /**
     * 查询聊天结果
     *
     * @param chatContext 参数
     */
    @Override
    public void chat(ChatContext chatContext) {

    }

    /**
     * 获取会话单
     * @return 会话单
     */
    protected DynamicObject getDyConversation() {
        return dyConversation;
    }


    /**
     * 保存上一条消息
     *  @param messageId 消息id
     * @param messageData 消息内容
     */
    protected void updateLastMessage(Long messageId, MessageData messageData) {
        // Works on a freshly reloaded conversation rather than the cached one, writes the
        // serialized message into message_tag of the entry row whose primary key equals messageId,
        // and saves the whole record. If no row matches, the record is saved unchanged.
        DynamicObject conversion = getUpdateConversation();
        if (null != conversion) {
            DynamicObjectCollection messageList = conversion.getDynamicObjectCollection("entryentity");
            for (DynamicObject message : messageList) {
                Long id = (Long) message.getPkValue();
                // The primary key is unboxed here, so the comparison is numeric rather than a
                // check that both refer to the same Long object.
                if (messageId.longValue() == id) {
                    message.set("message_tag", JsonUtils.serializeObject(messageData));
                    break;
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{conversion});
    }

    /**
     * 保存会话单据
     */
    protected void saveConversation(DynamicObject conversion) {
        SaveServiceHelper.save(new DynamicObject[]{conversion});
        this.dyConversation = conversion;
    }



    /**
     * Returns the JSON-serialized content of the first Msg whose type equals the given type, or ""
     * when the list is null, empty or has no match. For example, a list holding an image Msg and
     * then a text Msg, queried with "text", yields the serialized text content.
     */
    protected String getMessageFromContent(MessageData messageData,String type)
    {
        List<Msg> messageList = messageData.getMsg();
        String result = "";
        if(null != messageList && messageList.size() > 0)
        {
            for(Msg tempMsg : messageList)
            {
                String tempType = tempMsg.getType();
                if(type.equals(tempType)) {
                    result = JsonUtils.serializeObject(tempMsg.getContent());
                    break;
                }
            }
        }

        return result;
    }

}
