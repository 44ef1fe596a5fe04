/*
 * Handles one turn of a customer's material-selection chat, working against the conversation
 * record from getDyConversation. A stop request first removes unselected lines from the
 * conversation's pre-quote. With no customer, text is used to search for customers and images are
 * rejected. A conversation with status "C" only reports its finished pre-quote. Otherwise text
 * goes to the material service, and an uploaded image goes to the image-search service named in
 * the enabled RAG config. Replies are published to the conversation id through MessageManager.
 */
package kd.di.aiqia.business.chat;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.di.aiqia.business.client.CustomerService;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.business.material.IMaterialService;
import kd.di.aiqia.business.material.MaterialAbilityServiceImpl;
import kd.di.aiqia.business.message.MessageManager;
import kd.di.aiqia.business.prequote.PreQuoteService;
import kd.di.aiqia.business.rag.RagConfigService;
import kd.di.aiqia.common.entity.chat.ChatContext;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.entity.json.JsonObject;
import kd.di.aiqia.common.entity.material.MaterialData;
import kd.di.aiqia.common.exception.AIAPErrorCode;
import kd.di.aiqia.common.utils.ConvertUtil;
import kd.di.aiqia.common.utils.DynamicObjectUtil;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.StringUtil;
import kd.di.aiqia.common.utils.UploadUtil;

/**
 * @description: 客户选料聊天处理
 */
public class TalkChatService extends AbstractChatService {
    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(TalkChatService.class);

    /**
     * Each handler instance builds its own service objects. Nothing is shared between instances.
     */
    private final IMaterialService materialService = new MaterialAbilityServiceImpl();
    private final RagConfigService ragConfigService = new RagConfigService();
    private final ConversationService conversationService = new ConversationService();
    private final PreQuoteService preQuoteService = new PreQuoteService();

    @Override
    public void chat(ChatContext chatContext) {
        final MessageData newMessageData = chatContext.getCur();
        chatContext.getLast();
        JsonObject fileMessage = chatContext.getFile();
        long customerId = ConvertUtil.toLong(newMessageData.getCustomerId());

        //msg消息组装
        DynamicObject conversation = getDyConversation();
        // Placeholder reply list. Later branches either replace it or, for images, refill it in
        // place.
        List<MessageData> returnList = MessageData.emptyTxtRobotMessage(conversation);

        // Pruning runs before the customer and status checks, so a stop request takes effect
        // whichever branch follows.
        if (newMessageData.getStop()) {
            logger.info("TalkChatService.chat 开始删除预报价单deal=false物料");
            long preId = DynamicObjectUtil.getDynamicObjectLPkValue(conversation, "prequoteid");
            deleteUnDealMaterial(preId);
        }

        //没有客户时按输入内容查询客户列表
        if (0L == customerId) {
            if (null != fileMessage && !StringUtil.isEmpty(fileMessage.getString("src"))) {
                // An image cannot be matched before a customer is known, so it is rejected with an
                // error instead of a customer search.
                throw new KDBizException(AIAPErrorCode.ERROR_NO_CUSTOMER_WITH_PICTURE.getMessage());
            } else {
                String messageFromContent = getMessageFromContent(newMessageData, "text");
                logger.info("CustomerChatService.chat 调用查询客户列表接口 messageFromContent={}", messageFromContent);
                CustomerService customerService = new CustomerService();
                MessageData messageData = customerService.queryCustomer(messageFromContent);
                logger.info("CustomerChatService.chat  queryCustomer messageData={}", JsonUtils.serializeObject(messageData));
                // The customer-search reply is published and the turn ends here, skipping all
                // material handling.
                MessageManager.publish(conversation.getLong("id"), Collections.singletonList(messageData));
                return;
            }
        }
        logger.info("TalkChatService.chat newMessageData={}", JsonUtils.serializeObject(newMessageData));

        String conversationStatus = conversation.getString("conversationstatus");
        // Status "C" is handled as a finished conversation. The user only gets the pre-quote's
        // bill number and a notice that the session has ended.
        if ("C".equals(conversationStatus)) {
            DynamicObject conPreQuoteObj = conversation.getDynamicObject("prequoteid");
            if (conPreQuoteObj == null) {
                logger.info("CustomerChatService.chat - pre quotation does not exist");
                throw new KDBizException("抱歉,预报价单不存在");
            }
            String preQuoteBillNo = conPreQuoteObj.getString("billno");
            // The bill-number prefix is stripped for display. For example, "PREQUOTE-0012" becomes
            // "0012".
            preQuoteBillNo = preQuoteBillNo.replace("PREQUOTE-", "");

            preQuoteService.queryPreQuoteForMessage(conversation.getLong("id"), DynamicObjectUtil.getDynamicObjectLPkValue(conversation, "prequoteid"), String.format(
                    ResManager.loadKDString("您的报价单(%s)已经生成，可以前往报价列表查看，当前会话已结束。", "PreQuoteService_21", "di-aiqa-business", new Object[0])
                    , preQuoteBillNo));
            return;
        }

        // This check runs only after the no-customer and finished-conversation paths have
        // returned.
        conversationService.checkPreIdAndCustomerId(customerId, conversation);

        logger.info("TalkChatService.chat fileMessage={}", fileMessage);

        // A null stream means no usable image was attached, so the text path below is taken.
        InputStream imageStream = UploadUtil.getImaFile(fileMessage);
        String messageFromContent = getMessageFromContent(newMessageData, "text");
        if (null == imageStream) {
            MaterialData execute = materialService.execute(chatContext);

            // An error code of 0 stores the returned session id and clears the page id on the
            // conversation, then saves it. Nothing is published in this branch.
            if (execute.getErrCode() == 0) {
                String curSessionId = execute.getSessionId();
                conversationService.updateConversationPageIdAndSessionId(conversation, "", curSessionId);
                saveConversation(conversation);
            } else {
                // On a non-zero code, the reply carries the service's message plus its
                // clarification flags and the ids needed for the next turn.
                returnList = MessageData.txtRobotMessage(execute.getMessage());
                MessageData msgData = returnList.get(0);
                msgData.setClarify(execute.isClarify());
                msgData.setClarifyType(execute.getClarifyType());
                msgData.setClarifyContentType(execute.getClarifyContentType());
                msgData.setSessionId(execute.getSessionId());
                msgData.setPreQuoteId(execute.getPreQuoteId());
                msgData.setConversationId(execute.getConversationId());
                MessageManager.publish(conversation.getLong("id"), returnList);
            }
        } else {

            //有客户有文件 --调用识图接口
            returnList = httpImageSearch(messageFromContent, fileMessage, returnList);
            logger.info("TalkChatService.chat 有客户 有文件 returnList={}", JsonUtils.serializeObject(returnList));
            MessageManager.publish(conversation.getLong("id"), returnList);
        }
    }

    /**
     * 删除未选择的物料
     *
     * @param preId
     */
    private static void deleteUnDealMaterial(long preId) {
        // A missing pre-quote returns null here, and then nothing is changed or saved.
        DynamicObject preDy = BusinessDataServiceHelper.loadSingleFromCache(preId,
                "aiqa_prequote");

        if (null != preDy) {
            DynamicObjectCollection entity = preDy.getDynamicObjectCollection("entryentity");

            Iterator<DynamicObject> iterator = entity.iterator();

            // Kept lines are renumbered from 1 in their current order. For example, deal flags
            // [true, false, true] leave two lines with seq 1 and 2.
            int seq = 1;
            while (iterator.hasNext()) {
                DynamicObject next = iterator.next();
                if (!next.getBoolean("deal")) {
                    logger.info("TalkChatService.chat materialname={}, next={}", next.getString("materialname"), JsonUtils.serializeObject(next));
                    // Removing through the iterator avoids ConcurrentModificationException while
                    // the collection is being walked.
                    iterator.remove();
                } else {
                    next.set("seq", seq++);
                }
            }

            // All removals and renumbering are saved together in one call after the loop.
            SaveServiceHelper.save(new DynamicObject[]{preDy});
        }
    }

    /**
     * 调用识图接口，按图片查询匹配的物料
     *
     * @param content
     * @param fileMessage
     * @return
     */
    private List<MessageData> httpImageSearch(String content, JsonObject fileMessage, List<MessageData> returnList) {
        DynamicObject conversation = getDyConversation();
        // A fresh empty robot message is built from the conversation. It is filled below and then
        // becomes the only element of the caller's list.
        MessageData messageData = MessageData.emptyTxtRobotMessage(conversation).get(0);
        returnList.clear();

        DynamicObject dyRagConfig = ragConfigService.getEnableRagConfig();
        // This check sits outside the try block, so it reaches the caller directly.
        if (dyRagConfig == null) {
            throw new KDBizException("未配置图片识别服务");
        }
        try {
            //根据字符串拼接请求URL
            String address = dyRagConfig.getString("serviceaddress");
            String token = dyRagConfig.getString("token");
            String collectionName = dyRagConfig.getString("collection");
            BigDecimal score = dyRagConfig.getBigDecimal("score");
            logger.info("TalkChatService.httpImageSearch 当前相似度score={}", score);
            // A missing or zero similarity threshold falls back to 0.65, which is then passed to
            // dealReturnList to filter matches.
            if(null == score || score.compareTo(BigDecimal.ZERO) == 0){
                score = ConvertUtil.toBigDecimal("0.65");
            }
            //请求url
            if (StringUtil.isBlank(address)) {
                throw new KDBizException("未配置图片识别服务地址");
            }
            if (StringUtil.isBlank(token)) {
                throw new KDBizException("未配置图片识别服务token");
            }
            if (StringUtil.isBlank(collectionName)) {
                throw new KDBizException("未配置知识库collection");
            }
            // The token travels as a query parameter. The URL written to the log below is built
            // without it.
            String url = String.format("%s/image/search?token=%s", address, token);
            logger.info("TalkChatService.httpImageSearch 调用识图接口 url={}", String.format("%s/image/search", address));
            Map<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            Map<String, Object> body = new HashMap<>();
            //base64文件
            body.put("imageBase64", fileMessage.get("src").toString().split(",")[1]);
            body.put("collectionName", collectionName);
            body.put("text", "");

            logger.info("TalkChatService.httpImageSearch 调用识图接口 body={}", JsonUtils.serializeObject(body));
            String responseStr = HttpClientUtils.postAppJson(url, header, body);

            // A blank response leaves messageData as the empty robot message, and that is what
            // gets returned.
            if (StringUtil.isNotBlank(responseStr)) {
                Msg msg = new Msg();
                logger.info("TalkChatService.httpImageSearch 调用识图接口 responseStr={}", responseStr);
                Map<String, Object> responseMap = JsonUtils.deserializeObject(responseStr, Map.class);
                // The data is reserialized to reach its materialList. The quantity parsed from the
                // user's text and the score threshold shape the reply.
                if (null != responseMap.get("data")) {
                    String data = JsonUtils.serializeObject(responseMap.get("data"));
                    logger.info("TalkChatService.httpImageSearch 调用识图接口 data={}", data);
                    Map<String, Object> dataMap = JsonUtils.deserializeObject(data, Map.class);
                    List<Map<String, Object>> materialList = JsonUtils.deserializeObject(JsonUtils.serializeObject(dataMap.get("materialList")), List.class);
                    int qty = conversationService.getContentNum(content);

                    Map<String, Object> contentReturn = conversationService.dealReturnList(materialList, qty, score);
                    //填充消息体，返回前端展示
                    conversationService.setHttpImageMessageData(contentReturn, messageData, msg);
                } else {
                    logger.info("TalkChatService.httpImageSearch 识图接口返回错误 description={}", responseMap.get("description"));
                    msg.setType("text");

                    // A response with neither data nor errorCode throws NullPointerException here,
                    // which ends up as a KDBizException.
                    String errorCode = responseMap.get("errorCode").toString();
                    String errorMessageEN = conversationService.getImageEnglishMessage(errorCode);
                    msg.setContent(errorMessageEN);
                    messageData.setMsg(Collections.singletonList(msg));
                }
            }
        } catch (Exception e) {
            // Every exception raised in the try block, including the configuration errors above,
            // is rethrown as a KDBizException that keeps only the original message.
            logger.error("TalkChatService.httpImageSearch 调用search接口失败, error: {}", e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
        // The list passed in is changed in place and also returned. After this call it holds
        // exactly one message.
        returnList.add(messageData);
        return returnList;
    }
}
