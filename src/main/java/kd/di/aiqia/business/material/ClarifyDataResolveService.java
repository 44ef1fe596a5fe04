/*
 * Reads the user's clarification answer from a MessageData's msg list and can write a normalized
 * answer back into it. getClarifyContent chooses the reading by clarify type. Name, quantity and
 * unclarified turns, and add-material replies, use the first message's text. Brand, new-name,
 * category, model and material selections use the "value" field of the first non-text message.
 * replaceUserInput overwrites the first message's content when it is text, the same slot
 * getTextClarifyContent reads, which is how AbstractIMaterialService substitutes the
 * model-approved answer.
 */
package kd.di.aiqia.business.material;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.enums.ClarifyAttrTypeEnum;
import kd.di.aiqia.common.enums.ClarifyContentTypeEnum;
import kd.di.aiqia.common.utils.JsonUtils;

public class ClarifyDataResolveService {

    /**
     * TEXT is compared exactly in getTextClarifyContent and replaceUserInput, but
     * case-insensitively in getOtherClarifyContent.
     */
    private static final String TEXT = "text";
    private static final String VALUE = "value";

    /**
     * 解析用户输入对象
     *
     * @param messageData
     * @return
     */
    private static String getTextClarifyContent(MessageData messageData) {

        List<Msg> msg = messageData.getMsg();
        // A null or empty message list yields an empty string, never null.
        if (CollectionUtils.isEmpty(msg)) {
            return "";
        }

        // Only the first message is looked at; text later in the list is ignored, and a non-text
        // first message also yields an empty string.
        Msg clarifyContent = msg.get(0);
        if (TEXT.equals(clarifyContent.getType())) {
            Object content = clarifyContent.getContent();

            return content.toString();
        }

        return "";
    }

    /**
     * 获取澄清内容
     *
     * @param messageData
     * @return
     */
    public static Object getClarifyContent(MessageData messageData) {
        Object content = null;

        // 确保 clarifyType 不为空
        String clarifyType = messageData.getClarifyType();
        // An empty clarify type is treated as not clarified, so it goes down the plain-text path.
        if (StringUtils.isEmpty(clarifyType)) {
            clarifyType = ClarifyAttrTypeEnum.NOT_CLARIFIED.getCode();
        }

        String clarifyContentType = messageData.getClarifyContentType();

        ClarifyAttrTypeEnum clarifyTypeEnum = ClarifyAttrTypeEnum.getValueByCode(clarifyType);
        switch (clarifyTypeEnum) {
            case NOT_CLARIFIED:
            case NAME_CLARIFIED:
            case QUANTITY_CLARIFIED:
                content = getTextClarifyContent(messageData);
                break;
            case BRAND_CLARIFIED:
            case NEW_NAME_CLARIFIED:
            case CATEGORY_CLARIFIED:
                // 如果是添加物料场景，则澄清时格式与非澄清时相同
                if (ClarifyContentTypeEnum.ADD_MATERIAL.getCode().equals(clarifyContentType)) {
                    content = getTextClarifyContent(messageData);
                } else {
                    // Outside the add-material case, the answer is a selection read from the
                    // structured message.
                    content = getOtherClarifyContent(messageData);
                }
                break;

            case MODEL_CLARIFIE:
            case MATERIAL_CLARIFIED:
                // 如果是添加物料场景，则澄清时格式与非澄清时相同
                if (ClarifyContentTypeEnum.ADD_MATERIAL.getCode().equals(clarifyContentType)) {
                    content = getTextClarifyContent(messageData);
                } else {
                    content = getOtherClarifyContent(messageData);
                }
                break;

            // Other clarify types leave the content null.
            default:
                break;
        }

        return content;
    }

    /**
     * 获取其他类型消息
     *
     * @param messageData
     * @return
     */
    private static Object getOtherClarifyContent(MessageData messageData) {
        List<Msg> msg = messageData.getMsg();
        // When every message is text, an empty Msg is used instead, and the null check below
        // decides the result.
        Msg clarifyContent = msg.stream().filter(f -> !TEXT.equalsIgnoreCase(f.getType())).findFirst().orElseGet(Msg::new);

        Object content = clarifyContent.getContent();

        if (content != null) {
            // The content is serialized and read back so that any object shape becomes a JsonNode;
            // for example, content {"value":"A1"} returns the text node "A1", and a missing key
            // returns null.
            JsonNode jsonNode = JsonUtils.deserialize(JsonUtils.serializeObject(content));
            return jsonNode.get(VALUE);
        }

        return null;
    }


    /**
     * 替换用户输入内容
     *
     * @param messageData
     * @param inputFromLLM
     */
    public static void replaceUserInput(MessageData messageData, String inputFromLLM) {
        List<Msg> msg = messageData.getMsg();
        // With no messages there is nothing to replace.
        if (CollectionUtils.isEmpty(msg)) {
            return;
        }

        Msg clarifyContent = msg.get(0);
        // A first message that is not text is left unchanged, so the user's original input stays
        // in place.
        if (TEXT.equals(clarifyContent.getType())) {
            clarifyContent.setContent(inputFromLLM);
        }
    }
}
