package kd.di.aiqia.common.enums;

/**
 * The scene a clarify answer belongs to, carried in MessageData.clarifyContentType; "0" is the
 * neutral value and is used by neither constant.
 */
public enum ClarifyContentTypeEnum {
    SELECT_MATERIAL("1"),
    ADD_MATERIAL("2");

    private final String code;

    ClarifyContentTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
