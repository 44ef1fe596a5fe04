package kd.di.aiqia.common.entity.chat;

import kd.di.aiqia.common.entity.json.JsonObject;

/**
 * One chat turn as the page sends it: the current and the previous message, the conversation, the
 * page to answer and an optional uploaded picture (a data URL under "src").
 */
public class ChatContext {
    private MessageData cur;
    private MessageData last;
    private Long curConversationId;
    private String pageId;
    private JsonObject file;

    public MessageData getCur() {
        return cur;
    }

    public void setCur(MessageData cur) {
        this.cur = cur;
    }

    public MessageData getLast() {
        return last;
    }

    public void setLast(MessageData last) {
        this.last = last;
    }

    public Long getCurConversationId() {
        return curConversationId;
    }

    public void setCurConversationId(Long curConversationId) {
        this.curConversationId = curConversationId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public JsonObject getFile() {
        return file;
    }

    public void setFile(JsonObject file) {
        this.file = file;
    }
}
