/*
 * Builds and reads chat messages: a message is an ordered list of typed parts plus flat routing
 * fields (conversation, session, message and process ids, and clarify state), all kept as text or
 * booleans. txtRobotMessage builds the skeleton of a robot reply, and emptyTxtRobotMessage reuses
 * it and then addresses it from a conversation record. getMsgContent and getMsgContentByType read
 * a message back by walking its parts in order and returning the content of the first part whose
 * type matches.
 */
package kd.di.aiqia.common.entity.chat;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import kd.bos.dataentity.entity.DynamicObject;
import kd.di.aiqia.common.enums.ChatUserTypeEnum;

/**
 * One chat message, sent by the page or answered by the robot. It is stored as JSON in the
 * conversation entry and pushed to the page as JSON.
 */
public class MessageData {
    /**
     * Parts in the order they were added; may be null, which the lookup methods treat as having no
     * parts.
     */
    private List<Msg> msg;
    private String type;
    /**
     * Primitive flags, so a message built without setting them reads as false for clarify and
     * stop.
     */
    private boolean clarify;
    private boolean stop;
    private String clarifyType;
    private String clarifyContentType;
    /**
     * Ids travel as text; emptyTxtRobotMessage fills this one from the conversation's primary key
     * converted with String.valueOf.
     */
    private String conversationId;
    private String messageId;
    private String sessionId;
    private String processId;
    private String messageType;
    private String operateType;
    private String uiControl;
    private String fileUrl;
    private String customerId;
    private String preQuoteId;

    /**
     * A new mutable list holding one robot message with a single text part.
     */
    public static List<MessageData> txtRobotMessage(String text) {
        // The single text part; its disabled flag keeps the default false.
        Msg textMsg = new Msg();
        textMsg.setType("text");
        textMsg.setContent(text);
        // Both lists are sized for one element but stay mutable, so callers can add parts or
        // further messages to what is returned.
        List<Msg> msgList = new ArrayList<>(1);
        msgList.add(textMsg);

        MessageData messageData = new MessageData();
        // Session, clarify type and process id are set to "" rather than left null;
        // conversationId, messageId and the other text fields stay null.
        messageData.setClarify(false);
        messageData.setSessionId("");
        messageData.setClarifyType("");
        messageData.setProcessId("");
        // Marks the message as a robot reply using the enum's value.
        messageData.setType(ChatUserTypeEnum.ROBOT.getValue());
        messageData.setMsg(msgList);

        List<MessageData> returnList = new ArrayList<>(1);
        returnList.add(messageData);
        return returnList;
    }

    /**
     * Like txtRobotMessage with an empty text, addressed to the given conversation and its current
     * session; callers usually replace the msg.
     */
    public static List<MessageData> emptyTxtRobotMessage(DynamicObject conversation) {
        // The blank robot message is built first and addressed afterwards; with a null
        // conversation it keeps a null conversation id and the "" session id.
        List<MessageData> returnList = txtRobotMessage("");
        if (conversation != null) {
            MessageData messageData = returnList.get(0);
            messageData.setConversationId(String.valueOf(conversation.getPkValue()));
            // A missing current session becomes "", which matches the default the factory already
            // set.
            String curSessionId = conversation.getString("cursessionid");
            messageData.setSessionId(curSessionId == null ? "" : curSessionId);
        }
        return returnList;
    }

    /**
     * The content of the first "text" part, or "" when there is none.
     */
    @JsonIgnore
    public String getMsgContent() {
        // Only "text" parts count; non-text content is turned into text with toString, and a text
        // part whose content is null also yields "".
        Object content = getMsgContentByType("text");
        return content == null ? "" : content.toString();
    }

    /**
     * The content of the first part of that type, or null when there is none.
     */
    public Object getMsgContentByType(String type) {
        if (msg == null) {
            return null;
        }
        // Parts are checked in list order, so of two text parts the first wins; a part with a null
        // type never matches, while a null type argument throws NullPointerException at
        // type.equals.
        for (Msg part : msg) {
            if (type.equals(part.getType())) {
                return part.getContent();
            }
        }
        return null;
    }

    public List<Msg> getMsg() {
        return msg;
    }

    public void setMsg(List<Msg> msg) {
        this.msg = msg;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getClarify() {
        return clarify;
    }

    public void setClarify(boolean clarify) {
        this.clarify = clarify;
    }

    public boolean getStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    public String getClarifyType() {
        return clarifyType;
    }

    public void setClarifyType(String clarifyType) {
        this.clarifyType = clarifyType;
    }

    public String getClarifyContentType() {
        return clarifyContentType;
    }

    public void setClarifyContentType(String clarifyContentType) {
        this.clarifyContentType = clarifyContentType;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getUiControl() {
        return uiControl;
    }

    public void setUiControl(String uiControl) {
        this.uiControl = uiControl;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getPreQuoteId() {
        return preQuoteId;
    }

    public void setPreQuoteId(String preQuoteId) {
        this.preQuoteId = preQuoteId;
    }
}
