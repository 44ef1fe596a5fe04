package kd.di.aiqia.common.enums;

/**
 * Who sent a chat message; the value is stored as the message's type and usertype.
 */
public enum ChatUserTypeEnum {
    USER("user"),
    ROBOT("robot");

    private final String value;

    ChatUserTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
