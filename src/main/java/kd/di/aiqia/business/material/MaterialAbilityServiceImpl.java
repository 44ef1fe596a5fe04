/*
 * Handles a material-upload chat message in one of two ways, chosen by the message's clarify flag.
 * A clarification reply is packed into workflow input and sent straight to the material workflow.
 * A new message is first turned into a material list by a one-shot model call, with the known
 * goods categories passed along as a JSON list. Those materials are then appended as entry rows to
 * the conversation's pre-quote and sent to the same workflow. Both paths return a MaterialData
 * holding the workflow's session id, with error code 0 on success or 1 plus a message when the
 * input is empty or clarification throws.
 */
package kd.di.aiqia.business.material;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.di.aiqia.common.entity.chat.ChatContext;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.material.Material;
import kd.di.aiqia.common.entity.material.MaterialData;
import kd.di.aiqia.common.enums.ClarifyAttrTypeEnum;
import kd.di.aiqia.common.enums.ClarifyContentTypeEnum;
import kd.di.aiqia.common.utils.ChatUtils;
import kd.di.aiqia.common.utils.ConvertUtil;
import kd.di.aiqia.common.utils.JsonUtils;

import org.apache.commons.collections.MapUtils;

/**
 * @description 物料上传接口
 */
public class MaterialAbilityServiceImpl extends AbstractIMaterialService {


    /**
     * 物料解析工作流ID
     */
    private static final Long MATERIAL_PROCESS_ID = 2143845515438074880L;

    /**
     * 物料结构化节点ID
     */
    private static final Long LLM_FORMAT_ID = 2169065351512327168L;

    /**
     * Creates the empty result here and lets whichever handler runs fill it in and return it, so
     * both paths share one result object.
     */
    @Override
    protected MaterialData doExecute(MessageData messageData, ChatContext chatContext) {
        MaterialData resultData = new MaterialData();
        // 是否消歧？ true 消歧工作流 false 非消歧工作流
        boolean isClarify = messageData.getClarify();
        if (isClarify) {
            return handleClarifyFlow(messageData, resultData);
        } else {
            return handleChatFlow(messageData, resultData, chatContext);
        }
    }

    /**
     * Keeps the incoming session id as a fallback, so an error result still carries the caller's
     * session; on success the id returned by the workflow replaces it.
     */
    private MaterialData handleClarifyFlow(MessageData messageData, MaterialData resultData) {
        String sessionId = messageData.getSessionId();
        try {
            // 执行消歧处理
            sessionId = handleClarifyRequest(messageData);
        } catch (KDException e) {
            // A KDException from the clarification step is turned into error code 1 with a fixed
            // timeout message instead of being rethrown.
            logErrorAndSetResultData(sessionId, resultData, e);
            return resultData;
        }

        // 封装返回结果
        resultData.setSessionId(sessionId);
        resultData.setErrCode(0);
        return resultData;
    }

    /**
     * The order is: collect categories, load the conversation, check the input, parse materials,
     * save them, then run the workflow. Because the conversation lookup comes before the
     * null-content check, a missing conversation throws even when the input is empty.
     */
    private MaterialData handleChatFlow(MessageData messageData, MaterialData resultData, ChatContext chatContext) {
        Object clarifyContent = ClarifyDataResolveService.getClarifyContent(messageData);
        String sessionId = messageData.getSessionId();
        // 非消歧工作流
        HashMap<String,String> paramMap = new HashMap<>(16);
        //获取品类列表
        DynamicObjectCollection categoryCollection = QueryServiceHelper.query("aiqa_goodsinfo", "category", new QFilter[0]);
        // The set drops duplicate category values: goods rows with categories A, A and B give a
        // two-element list, in no fixed order.
        Set<String> categoryList = new HashSet<>();
        for(DynamicObject dynamicObject : categoryCollection){
            categoryList.add(dynamicObject.getString("category"));
        }
        paramMap.put("categoryList", JsonUtils.serializeObject(categoryList));

        // An empty conversation id is looked up as id 0, which normally finds nothing and leads to
        // the exception below; a non-numeric id makes Long.parseLong throw NumberFormatException.
        DynamicObject conversation = BusinessDataServiceHelper.loadSingleFromCache(
                StringUtils.isEmpty(messageData.getConversationId()) ? 0L : Long.parseLong(messageData.getConversationId()),
                "aiqa_conversation");
        if(conversation == null){
            logger.error("MaterialAbilityServiceImpl.handleChatFlow conversationId： {} 不存在", messageData.getConversationId());
            throw new KDBizException(ResManager.loadKDString("抱歉, 会话不存在。", "MaterialAbilityServiceImpl_0", "di-aiqa-business", new Object[0]));
        }
        // The pre-quote is reached through the conversation's prequoteid reference; the same id is
        // used both for saving rows and as workflow input.
        Long preQuoteId = conversation.getLong("prequoteid.id");
        // Missing content is reported as error code 1 rather than thrown, unlike a missing
        // conversation or an empty parse result.
        if (clarifyContent == null) {
            resultData.setMessage("用户输入为空。");
            resultData.setSessionId(sessionId);
            resultData.setErrCode(1);
            return resultData;
        }
        // Blank content text makes convertInputToList return null, and a blank model reply gives
        // an empty list; both cases end in the exception below.
        List<Material> inputList = convertInputToList(clarifyContent.toString(), paramMap);
        if (CollectionUtils.isEmpty(inputList)) {
            logger.error("MaterialAbilityServiceImpl.handleChatFlow parse material is empty , content is {}",clarifyContent.toString());
            throw new KDBizException(ResManager.loadKDString("抱歉, 无法提取出有效物料信息。", "MaterialAbilityServiceImpl_1", "di-aiqa-business", new Object[0]));
        }

        // 保存物料到报价单
        saveMaterialToPreQuote(preQuoteId, inputList);

        //执行工作流
        Map<String, Object> inputParams = new HashMap<String, Object>(16) {{
            // clarifyType defaults to "0" when absent. clarifyContent is sent empty because the
            // parsed materials travel as the workflow's main input instead.
            put("clarifyType", StringUtils.isEmpty(messageData.getClarifyType()) ? "0" : messageData.getClarifyType());
            put("preQuoteId", preQuoteId);
            put("clarifyContentType", messageData.getClarifyContentType());
            put("clarifyContent", "");
            put("conversationId", messageData.getConversationId());
        }};
        // The session id returned by the workflow, not the incoming one, is what goes into the
        // result.
        sessionId = handleChatRequest(sessionId, inputList, inputParams);

        // 封装返回结果
        resultData.setSessionId(sessionId);
        resultData.setErrCode(0);
        return resultData;
    }

    /**
     * Appends one entry row per parsed material and saves the pre-quote once. If the pre-quote
     * cannot be loaded it returns silently, and the caller still runs the workflow.
     */
    private void saveMaterialToPreQuote(Long prequoteId, List<Material> inputList) {
            QFilter filter = new QFilter("id", "=", prequoteId);
            DynamicObject prequote = BusinessDataServiceHelper.loadSingleFromCache("aiqa_prequote", new QFilter[]{filter});
            if (prequote == null) {
                return ;
            }
            DynamicObjectCollection entryentity = prequote.getDynamicObjectCollection("entryentity");
            DynamicObjectType entryType = entryentity.getDynamicObjectType();
            for(Material material : inputList){
                DynamicObject dynamicObject = new DynamicObject(entryType);
                dynamicObject.set("materialname", material.getMaterialName()); //物料名称
                dynamicObject.set("specification", material.getSpecification()); //规格型号
                dynamicObject.set("brand", material.getBrand()); //品牌
                dynamicObject.set("category", material.getCategory()); //品类
                // The sequence is computed before the row is added, so with two existing rows the
                // first new material gets 3 and the next gets 4, as each add grows the collection.
                dynamicObject.set("seq", entryentity == null ? 1 : entryentity.size() + 1); //序号
                String qty = material.getQty();
                BigDecimal qtyB;
                // If ConvertUtil.toBigDecimal throws for the quantity text, the error is logged
                // and the row is stored with quantity 1.
                try {
                    qtyB = ConvertUtil.toBigDecimal(qty);
                } catch (Exception e) {
                    logger.error("MaterialAbilityServiceImpl.saveMaterialToPreQuote 物料qty转换报错 qty={} , e={}",qty , e);
                    qtyB = BigDecimal.ONE;
                }
                dynamicObject.set("qty", qtyB); // 数量
                dynamicObject.set("unicode", material.getUniCode()); //uni标识码
                entryentity.add(dynamicObject);
            }
            // One save after the loop persists all the new rows together.
            SaveServiceHelper.save(new DynamicObject[]{prequote});
    }

    /**
     * Writes the same rows as saveMaterialToPreQuote plus price, picture, material id, unit name
     * and a deal flag. It then saves, reloads the pre-quote and hands its entries to
     * MaterialService.dealRepeatData before saving again.
     */
    private void saveMaterialToPreQuoteV2(Long prequoteId, List<Material> inputList) {
        QFilter filter = new QFilter("id", "=", prequoteId);
        DynamicObject prequote = BusinessDataServiceHelper.loadSingleFromCache("aiqa_prequote", new QFilter[]{filter});
        if (prequote == null) {
            return ;
        }
        DynamicObjectCollection entryentity = prequote.getDynamicObjectCollection("entryentity");
        DynamicObjectType entryType = entryentity.getDynamicObjectType();
        for(Material material : inputList){
            DynamicObject dynamicObject = new DynamicObject(entryType);
            dynamicObject.set("materialname", material.getMaterialName()); //物料名称
            dynamicObject.set("specification", material.getSpecification()); //规格型号
            dynamicObject.set("brand", material.getBrand()); //品牌
            dynamicObject.set("category", material.getCategory()); //品类
            dynamicObject.set("seq", entryentity == null ? 1 : entryentity.size() + 1); //序号
            String qty = material.getQty();
            BigDecimal qtyB;
            try {
                qtyB = ConvertUtil.toBigDecimal(qty);
            } catch (Exception e) {
                logger.error("MaterialAbilityServiceImpl.saveMaterialToPreQuote 物料qty转换报错 qty={} , e={}",qty , e);
                qtyB = BigDecimal.ONE;
            }
            dynamicObject.set("qty", qtyB); // 数量
            dynamicObject.set("unicode", material.getUniCode()); //uni标识码
            dynamicObject.set("unitprice", material.getPrice()); //建议单价
            dynamicObject.set("picture", material.getUrl()); //图片
            dynamicObject.set("materialid",material.getId());//物料id
            dynamicObject.set("unitname",material.getBaseUnitName());//计量单位
            dynamicObject.set("deal",true);
            entryentity.add(dynamicObject);
        }
        // 调db
        MaterialService materialService = new MaterialService();
        // The first save must happen before the reload so that the reloaded entries include the
        // rows just added.
        SaveServiceHelper.save(new DynamicObject[]{prequote});
        //  查出来之后看是否需要重复
        QFilter filter1 = new QFilter("id", "=", prequoteId);
        // Reloads by id so that dealRepeatData works on the stored entry list; the second save
        // keeps whatever that call changed.
        DynamicObject prequote1 = BusinessDataServiceHelper.loadSingleFromCache("aiqa_prequote", new QFilter[]{filter1});
        if (prequote1 == null) {
            return ;
        }
        DynamicObjectCollection entryentity1 = prequote1.getDynamicObjectCollection("entryentity");
        materialService.dealRepeatData(entryentity1);
        SaveServiceHelper.save(new DynamicObject[]{prequote1});
    }
    /**
     * 执行工作流
     */
    private String handleChatRequest(String sessionId, List<Material> inputList, Map<String, Object> inputParams) {
        // Sends the material list as the workflow's main input, with inputParams as its
        // parameters, and returns the workflow's session id.
        return ChatUtils.executeWorkflowTask(sessionId, MATERIAL_PROCESS_ID, inputList, inputParams);
    }

    /**
     * 格式化大模型解析输出为list
     */
    private List<Material> convertInputToList(String inputText, HashMap<String,String> paramMap) {
        // Blank text returns null rather than an empty list. Otherwise the model node
        // LLM_FORMAT_ID is called with the text and the param map, which carries categoryList.
        if (StringUtils.isNotEmpty(inputText)) {
            // 调大模型节点
            String llmValue = ChatUtils.queryLLMOnce(inputText, paramMap, LLM_FORMAT_ID);
            logger.info("大模型解析数据结构结果为： {}", llmValue);
            if(StringUtils.isEmpty(llmValue)){
                return Collections.emptyList();
            }
            // An empty reply has already returned an empty list, so only non-empty text reaches
            // JSON parsing.
            return parseMaterialListFromJson(llmValue);
        }
        return null;
    }

    /**
     * Unlike the chat path, the pre-quote id comes from the message itself. The raw content goes
     * into the parameters as JSON, while the main input is a separate clarifyData payload.
     */
    private String handleClarifyRequest(MessageData messageData) {
        Map<String, Object> inputParam = new HashMap<>(16);
        String sessionId = messageData.getSessionId();
        String preQuoteId = messageData.getPreQuoteId();
        // 消歧内容
        Object clarifyContent = ClarifyDataResolveService.getClarifyContent(messageData);
        logger.info("handleClarifyRequest clarifyContent:{}", JsonUtils.serializeObject(clarifyContent));
        String clarifyType = messageData.getClarifyType();
        String clarifyContentType = messageData.getClarifyContentType();
        inputParam.put("preQuoteId", preQuoteId);
        inputParam.put("sessionId", sessionId);
        inputParam.put("clarifyContentType", String.valueOf(clarifyContentType));
        inputParam.put("clarifyType", clarifyType);
        inputParam.put("clarifyContent", JsonUtils.serializeObject(clarifyContent));
        inputParam.put("conversationId", messageData.getConversationId());
        Map<String, Object> clarifyData = new HashMap<>(16);
        // Since && binds tighter than ||, the raw content is kept when clarifyType is non-empty
        // and is not the brand, model or material code, or whenever the content type is
        // ADD_MATERIAL. For example, the brand code with a non-add content type is flattened
        // through handleData.
        if (!ClarifyAttrTypeEnum.BRAND_CLARIFIED.getCode().equals(clarifyType) && !ClarifyAttrTypeEnum.MODEL_CLARIFIE.getCode().equals(clarifyType) && ! ClarifyAttrTypeEnum.MATERIAL_CLARIFIED.getCode().equals(clarifyType) && !StringUtils.isEmpty(clarifyType) || ClarifyContentTypeEnum.ADD_MATERIAL.getCode().equals(clarifyContentType)) {
            clarifyData.put("clarifyContent", clarifyContent);
        } else {
            Map<String, String> map = handleData(clarifyContent);
            clarifyData.put("clarifyContent", map);
        }
        clarifyData.put("clarifyContentType", clarifyContentType);
        logger.info("handleClarifyRequest params :{}", JsonUtils.serializeObject(clarifyData));
        // clarifyData is serialized to JSON, so the workflow gets a string holding both
        // clarifyContent and clarifyContentType.
        return ChatUtils.executeWorkflowTask(sessionId, MATERIAL_PROCESS_ID, JsonUtils.serializeObject(clarifyData), inputParam);
    }

    /**
     * Round-trips the content through JSON into a string map, so it must serialize as an object
     * whose values read as strings. Double quotes are stripped from specification, so 12"x5
     * becomes 12x5. A non-empty map without specification gains that key with a null value.
     */
    private Map<String, String> handleData(Object clarifyContent) {
        Map<String,String> map = JsonUtils.deserializeObject(JsonUtils.serializeObject(clarifyContent), new TypeReference<Map<String, String>>() {
        });
        if(MapUtils.isNotEmpty(map)){
            String specification = map.get("specification");
            specification = specification == null ? null : specification.replace("\"", "");
            map.put("specification", specification);
        }
        return map;
    }

    /**
     * The result gets error code 1 and the same timeout message whatever the exception was; the
     * exception itself goes only to the log.
     */
    private void logErrorAndSetResultData(String sessionId, MaterialData resultData, KDException e) {
        logger.error("MaterialAbilityService.materialPopular调用提示词校验澄清异常,sessionId: {}", sessionId, e);
        resultData.setSessionId(sessionId);
        resultData.setErrCode(1);
        resultData.setMessage("澄清超时。");
    }

    /**
     * 解析包含material_list的JSON字符串，生成Material对象列表
     *
     * @param llmValue 包含material_list的JSON字符串
     * @return Material对象列表
     */
    private static List<Material> parseMaterialListFromJson(String llmValue) {
        // 解析整个JSON对象
        JsonNode rootNode = null;
        // Removes a leading ```json marker and every remaining ``` so a fenced model reply can
        // parse. Any parse exception becomes a KDBizException, while a null root gives an empty
        // list.
        try {
            llmValue = llmValue.replaceFirst("```json","").replace("```","");
            rootNode = JsonUtils.deserialize(llmValue);
        } catch (Exception e) {
            throw new KDBizException("模型返回错误");
        }
        if (rootNode == null) {
            // 处理JSON解析错误
            return new ArrayList<>();
        }

        // 获取material_list节点下的所有节点
        JsonNode materialListNode = rootNode.path("material_list");

        // If material_list is absent, path() returns a missing node that iterates nothing, so the
        // list stays empty and the caller rejects it.
        List<Material> materialList = new ArrayList<Material>(16);
        // 遍历每个material节点
        for (JsonNode materialNode : materialListNode) {
            Material material = new Material();
            // asText on a missing field gives an empty string, so an absent unicode, name, brand,
            // category or specification is stored as "" rather than null.
            material.setUniCode(materialNode.path("unicode").asText());
            material.setMaterialName(materialNode.path("materialName").asText());
            material.setBrand(materialNode.path("brand").asText());
            material.setCategory(materialNode.path("category").asText());
            material.setSpecification(materialNode.path("specification").asText());
            // The quantity is kept as text here; it is converted only at save time, with a
            // fallback to 1.
            material.setQty(materialNode.path("qty").asText());
            materialList.add(material);
        }
        return materialList;
    }
}
