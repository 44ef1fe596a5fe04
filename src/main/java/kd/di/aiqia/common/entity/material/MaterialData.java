/*
 * Carries the result of a material turn: errCode and message report the outcome, and when clarify
 * is true, clarifyType and clarifyContentType say what to ask next. The conversation, quotation
 * and session ids, all text like the fields of the same names in MessageData, say where the next
 * answer belongs.
 */
package kd.di.aiqia.common.entity.material;

/**
 * Result of a material turn. errCode is 0 on success, 1 for empty input or a clarify timeout and
 * 2 for a rejected clarify answer; the clarify fields describe the question to ask next.
 */
public class MaterialData {
    /**
     * Primitive, so it is false unless set.
     */
    private boolean clarify;
    private String clarifyType;
    private String clarifyContentType;
    private String conversationId;
    private String preQuoteId;
    private String sessionId;
    /**
     * Primitive, so a result built without setting it reads as 0, the success code.
     */
    private int errCode;
    /**
     * Set independently of errCode; nothing here requires a message on failure or forbids one on
     * success.
     */
    private String message;

    public boolean isClarify() {
        return clarify;
    }

    public void setClarify(boolean clarify) {
        this.clarify = clarify;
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

    public String getPreQuoteId() {
        return preQuoteId;
    }

    public void setPreQuoteId(String preQuoteId) {
        this.preQuoteId = preQuoteId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
