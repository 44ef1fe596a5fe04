package kd.di.aiqia.common.enums;

/**
 * Kinds of chat turn. The values key the chat services, and PRODUCT_EXPERT and START_SELECTINT are
 * also the intent tokens the intent prompt answers with.
 */
public enum ChatTypeEnum {
    TALK("TALK"),
    CLARIFY("CLARIFY"),
    OPERATE("OPERATE"),
    PRODUCT_EXPERT("PRODUCT_EXPERT"),
    CHAT("CHAT"),
    START_SELECTINT("START_SELECTINT");

    private final String value;

    ChatTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
