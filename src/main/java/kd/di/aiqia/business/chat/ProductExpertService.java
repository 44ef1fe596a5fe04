/*
 * Answers a product question by searching the "aiqia_knowledge" vector store for its three closest
 * chunks and joining their text. That text and the question then go to ChatUtils.queryLLMOnce with
 * the PRODUCT_EXPERT_ID model. The answer is wrapped as a robot text message, stamped with the
 * current session and conversation ids, and published to the conversation. If the search or the
 * model call fails, the error is logged and an empty answer is published instead.
 */
package kd.di.aiqia.business.chat;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.gptas.api.VectorService;
import kd.bos.gptas.api.vector.Chunk;
import kd.bos.gptas.api.vector.EmbeddingModel;
import kd.bos.gptas.api.vector.VectorResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.di.aiqia.business.message.MessageManager;
import kd.di.aiqia.common.entity.chat.ChatContext;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.utils.ChatUtils;
import kd.di.aiqia.common.utils.JsonUtils;

/**
 * @Description 产品专家：检索知识库后由大模型总结回答
 */
public class ProductExpertService extends AbstractChatService {
    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(ProductExpertService.class);

    /**
     * 大模型-产品专家ID
     */
    private static final Long PRODUCT_EXPERT_ID = 2247130184832517120L;

    @Override
    public void chat(ChatContext chatContext) {
        super.chat(chatContext);

        final MessageData curMessage = chatContext.getCur();
        //当前用户输入
        String msgContent = curMessage.getMsgContent();

        //返回大模型生成的总结内容
        String prodExpertResult = "";
        try {
            // 在知识库aiqia_knowledge中检索最相关的3条内容
            VectorService vectorService = VectorService.create(EmbeddingModel.BAIDU_EMBEDDING_TAO_8K);
            // The limit of 3 caps how many chunks feed the prompt. If the store returns fewer,
            // parseContent simply joins what it got.
            List<VectorResult> knowledge = vectorService.search(Collections.singletonList("aiqia_knowledge"), msgContent, 3);
            logger.info("ProductExpertService 查询元模型知识库内容:{}", JsonUtils.serializeObject(knowledge));
            //解析相关内容
            String content = parseContent(knowledge);

            //提示词 {knowledge}代表知识库内容
            HashMap<String, String> paramMap = new HashMap<>(16);
            paramMap.put("knowledge", content);
            // The user's text goes in as the question, and paramMap fills the prompt template of
            // the configured model.
            prodExpertResult = ChatUtils.queryLLMOnce(msgContent, paramMap, PRODUCT_EXPERT_ID);
            logger.info("ProductExpertService 产品专家大模型总结结果:{}", prodExpertResult);
        } catch (Exception e) {
            // Failures are only logged, so prodExpertResult stays "" and the code below still
            // publishes a reply.
            logger.error("kd.di.aiqia.business.chat.ProductExpertService , 产品专家查询知识库异常:{}", e.getMessage(), e);
        }

        DynamicObject conversation = getDyConversation();
        logger.info("ProductExpertService.chat conversionId :{} , 从message中获取的conversionId is:{}", conversation.getLong("id"),
                curMessage.getConversationId());

        List<MessageData> returnList = MessageData.txtRobotMessage(prodExpertResult);

        // Only the first message of the list gets the session and conversation ids copied from the
        // incoming message.
        MessageData msgData = returnList.get(0);
        msgData.setSessionId(curMessage.getSessionId());
        msgData.setConversationId(curMessage.getConversationId());

        // The conversation id is held as a string. A non-numeric value throws
        // NumberFormatException here, outside the try block.
        MessageManager.publish(Long.parseLong(curMessage.getConversationId()), returnList);
    }

    /**
     * 解析向量库内容
     *
     * @param knowledge 向量库检索结果
     * @return 向量库内容
     */
    private String parseContent(List<VectorResult> knowledge) {
        // Chunks that are null are skipped, and each kept chunk is followed by "\n". An empty
        // result list yields "".
        StringBuilder content = new StringBuilder();
        for (VectorResult vectorResult : knowledge) {
            Chunk chunk = vectorResult.getChunk();
            if (chunk != null) {
                String chunkContent = chunk.getContent();
                content.append(chunkContent).append("\n");
            }
        }
        return content.toString();
    }
}
