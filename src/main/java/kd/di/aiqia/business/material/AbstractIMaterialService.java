/*
 * Processes one material-request chat turn and returns a MaterialData result. execute first calls
 * routeMessage to pick the message to work on, then may check a name or quantity clarification
 * answer with a language model, and finally passes the message to the subclass's doExecute.
 * routeMessage keeps the previous message while that turn is waiting on a clarification type other
 * than name or quantity. It swaps in the current message when there is no clarification, or for an
 * add-material reply to a brand, model or material clarification, and it also saves brand choices
 * through ConversationService. A rejected or too-large answer returns early with error code 2; an
 * accepted answer is written back into the message before doExecute runs.
 */
package kd.di.aiqia.business.material;

import com.fasterxml.jackson.core.type.TypeReference;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.di.aiqia.business.conversation.ConversationService;
import kd.di.aiqia.common.entity.chat.ChatContext;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.material.MaterialData;
import kd.di.aiqia.common.enums.ClarifyAttrTypeEnum;
import kd.di.aiqia.common.enums.ClarifyContentTypeEnum;
import kd.di.aiqia.common.utils.ChatUtils;
import kd.di.aiqia.common.utils.JsonUtils;

public abstract class AbstractIMaterialService implements IMaterialService {
    protected static final Log logger = LogFactory.getLog(AbstractIMaterialService.class);
    /**
     * These prompt ids are passed to ChatUtils.queryLLMOnce; the name id serves name
     * clarifications and the quantity id serves every other clarify type.
     */
    private static final Long LLM_NAME_CLARIFIED_ID = 2113781153126168576L;
    private static final Long LLM_QUANTITY_CLARIFIED_ID = 2113854674158236672L;
    /**
     * When the model reply's IntentionType equals this value, the reply's data field is used as
     * the answer; any other value makes checkClarifyIlegal return null, which execute treats as
     * rejected input.
     */
    private static final String IS_ILLEGAL = "1";

    @Override
    public MaterialData execute(ChatContext chatContext) {

        logger.info("AbstractIMaterialService execute method received request with parameters: {}", JsonUtils.serializeObject(chatContext));
        // routeMessage may return the previous message instead of the current one, so every check
        // below reads the routed message.
        MessageData messageData = routeMessage(chatContext);

        MaterialData resultData = new MaterialData();
        // Only a message flagged as a clarification whose type is name or quantity is sent for
        // model validation.
        boolean shouldCheckClarify = shouldCheckClarify(messageData);
        if (shouldCheckClarify) {
            // 获取澄清内容
            Object textClarifyContent = ClarifyDataResolveService.getClarifyContent(messageData);
            // 检测是否非法
            String inputFromLlm = checkClarifyIlegal(textClarifyContent.toString(), messageData.getClarifyType());
            logger.info("AbstractIMaterialService execute textClarifyContent: {} ,inputFromLlm : {}", JsonUtils.serializeObject(textClarifyContent), inputFromLlm);
            // 如果检测结果为异常
            if (StringUtils.isEmpty(inputFromLlm)) {
                // This fallback text applies only if an overriding shouldCheckClarify lets other
                // clarify types through, because the default version admits only name and
                // quantity.
                String illegalMsg = "Clarify illegal content。";

                if (ClarifyAttrTypeEnum.NAME_CLARIFIED.getCode().equals(messageData.getClarifyType())) {
                    illegalMsg = "输入有误，请输入您需要的产品。";
                } else if (ClarifyAttrTypeEnum.QUANTITY_CLARIFIED.getCode().equals(messageData.getClarifyType())) {
                    illegalMsg = "输入有误，请输入您需要的数量。";
                }

                // The result copies the routed message's ids and clarify types so the caller can
                // ask the same question again; errCode 2 marks rejected input and doExecute is
                // skipped.
                resultData.setClarify(true);
                resultData.setClarifyType(messageData.getClarifyType());
                resultData.setClarifyContentType(messageData.getClarifyContentType());
                resultData.setConversationId(messageData.getConversationId());
                resultData.setPreQuoteId(messageData.getPreQuoteId());
                resultData.setSessionId(messageData.getSessionId());
                resultData.setErrCode(2);
                resultData.setMessage(illegalMsg);

                return resultData;
            } else if (ClarifyAttrTypeEnum.QUANTITY_CLARIFIED.getCode().equals(messageData.getClarifyType()) && StringUtils.isNumberString(inputFromLlm)
                    && new BigDecimal(inputFromLlm).compareTo(new BigDecimal("999999999")) > 0) {
                    // Example: an answer of "1000000000" is numeric and greater than 999999999, so
                    // it is rejected here, while "999999999" passes on to replaceUserInput.
                    resultData.setClarify(true);
                    resultData.setClarifyType(messageData.getClarifyType());
                    resultData.setClarifyContentType(messageData.getClarifyContentType());
                    resultData.setConversationId(messageData.getConversationId());
                    resultData.setPreQuoteId(messageData.getPreQuoteId());
                    resultData.setSessionId(messageData.getSessionId());
                    resultData.setErrCode(2);
                    resultData.setMessage("输入数量过长，请调整");
                    return resultData;
            }
            // The accepted answer replaces the first message only when that message is of text
            // type.
            ClarifyDataResolveService.replaceUserInput(messageData, inputFromLlm);
        }
        resultData = doExecute(messageData, chatContext);

        logger.info("AbstractIMaterialService execution result: {}", JsonUtils.serializeObject(resultData));

        return resultData;
    }

    /**
     * 是否是在品牌、型号或物料澄清后添加物料的场景
     *
     * @param clarifyType
     * @param curClarifyContentType
     * @return
     */
    private boolean selectAddMaterial(String clarifyType, String curClarifyContentType) {
        // This returns true only for an add-material reply to a brand, model or material
        // clarification; new-name and category clarifications are not included.
        return (ClarifyAttrTypeEnum.BRAND_CLARIFIED.getCode().equals(clarifyType)
                || ClarifyAttrTypeEnum.MODEL_CLARIFIE.getCode().equals(clarifyType)
                || ClarifyAttrTypeEnum.MATERIAL_CLARIFIED.getCode().equals(clarifyType))
                && ClarifyContentTypeEnum.ADD_MATERIAL.getCode().equals(curClarifyContentType);
    }

    private MessageData routeMessage(ChatContext chatContext) {
        // 默认走上次数据
        ConversationService conversationService = new ConversationService();
        // The method starts from the previous message and keeps it for any clarify type not listed
        // in the condition below.
        MessageData lastMessage = chatContext.getLast();
        // The clarify type is read from the previous message before any swap, so the brand check
        // further down still depends on the previous turn even when the current message is routed.
        String clarifyType = lastMessage.getClarifyType();
        // 非澄清、名称或数量澄清、添加物料场景时使用当前消息
        if (ClarifyAttrTypeEnum.NOT_CLARIFIED.getCode().equals(clarifyType)
                || ClarifyAttrTypeEnum.NAME_CLARIFIED.getCode().equals(clarifyType)
                || ClarifyAttrTypeEnum.QUANTITY_CLARIFIED.getCode().equals(clarifyType)
                || StringUtils.isEmpty(clarifyType)
                || selectAddMaterial(clarifyType, chatContext.getCur().getClarifyContentType())) {
            logger.info("AbstractIMaterialService routeMessage use currentMaessage");
            lastMessage = chatContext.getCur();
        }
        /**
         * 会话记录ID
         */
        String conversationId = lastMessage.getConversationId();
        /**
         * 保存上次品牌选择
         */
        // 如果上次的数据是品牌澄清
        if (ClarifyAttrTypeEnum.BRAND_CLARIFIED.getCode().equals(clarifyType) && StringUtils.isNotEmpty(conversationId)) {
            // The conversation is loaded from cache by a numeric id; Long.parseLong throws
            // NumberFormatException if the id is not numeric.
            DynamicObject conversion = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(conversationId), "aiqa_conversation");

            // A missing message id is passed as 0 to updateMessage.
            conversationService.updateMessage(lastMessage, conversion, lastMessage.getMessageId() == null ? 0 : Long.parseLong(lastMessage.getMessageId()));
        }

        /**
         * 存入三级联选框
         */
        MessageData cur = chatContext.getCur();
        // A select-material or add-material content type on the current message is copied onto the
        // routed message. When the routed message is already the current one, both checks are
        // false and nothing changes.
        if (!ClarifyContentTypeEnum.SELECT_MATERIAL.getCode().equals(lastMessage.getClarifyContentType())
                && ClarifyContentTypeEnum.SELECT_MATERIAL.getCode().equals(cur.getClarifyContentType())) {
            lastMessage.setClarifyContentType(cur.getClarifyContentType());
        }

        /**
         * 存入添加物料标识
         */
        if (!ClarifyContentTypeEnum.ADD_MATERIAL.getCode().equals(lastMessage.getClarifyContentType())
                && ClarifyContentTypeEnum.ADD_MATERIAL.getCode().equals(cur.getClarifyContentType())) {
            lastMessage.setClarifyContentType(cur.getClarifyContentType());
        }
        logger.info("routeMessage result lastMessage: {}", JsonUtils.serializeObject(lastMessage));

        return lastMessage;
    }

    /**
     * 具体实现类
     *
     * @param messageData
     * @param chatContext
     * @return
     */
    protected abstract MaterialData doExecute(MessageData messageData, ChatContext chatContext);

    /**
     * 是否需要检测澄清意图
     *
     * @param messageData
     * @return
     */
    protected boolean shouldCheckClarify(MessageData messageData) {
        // Subclasses may override this method to change which routed messages get model
        // validation.
        return messageData.getClarify() && (ClarifyAttrTypeEnum.NAME_CLARIFIED.getCode().equals(messageData.getClarifyType())
                || ClarifyAttrTypeEnum.QUANTITY_CLARIFIED.getCode().equals(messageData.getClarifyType()));
    }


    /**
     * 检查澄清数据是否有效
     *
     * @param inputText
     * @param clarifyType
     * @return
     */
    protected String checkClarifyIlegal(String inputText, String clarifyType) {
        String data = null;
        Long llmId;
        // Any clarify type other than name, including quantity, uses the quantity prompt.
        if (ClarifyAttrTypeEnum.NAME_CLARIFIED.getCode().equals(clarifyType)) {
            llmId = LLM_NAME_CLARIFIED_ID;
        } else {
            llmId = LLM_QUANTITY_CLARIFIED_ID;
        }
        logger.info("checkClarifyIlegal parameters : inputText{} , clarifyType{} , 提示词id：{}", inputText, clarifyType, llmId);
        // 调用大模型查询是否合规
        String llmValue = ChatUtils.queryLLMOnce(inputText, new HashMap<String, String>(16) {{
            // Besides the input text, the clarify type is the only variable handed to the prompt.
            put("clarifyType", clarifyType);
        }}, llmId);
        logger.info("checkClarifyIlegal queryLLMOnce result is: {}", llmValue);
        if (StringUtils.isNotEmpty(llmValue)) {
            // The reply is parsed as a flat JSON object with string values; only the IntentionType
            // and data keys are read.
            Map<String, String> map = JsonUtils.deserializeObject(llmValue, new TypeReference<Map<String, String>>() {
            });
            String isIllegal = map.get("IntentionType");
            logger.info("checkClarifyIlegal queryLLMOnce isIllegal is: {}", isIllegal);
            if (IS_ILLEGAL.equals(isIllegal)) {
                // The data value may itself be null or empty, and execute treats that as rejection
                // too.
                data = map.get("data");
            }
        }

        // The method returns null when the model reply is empty or IntentionType does not match
        // IS_ILLEGAL.
        return data;
    }
}
