package kd.di.aiqia.common.entity.chat;

/**
 * One part of a chat message: its type ("text", "product-mutil", "customer-radio", ...) and its
 * content, a text or a card object.
 */
public class Msg {
    private String type;
    private Object content;
    private boolean disabled;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
