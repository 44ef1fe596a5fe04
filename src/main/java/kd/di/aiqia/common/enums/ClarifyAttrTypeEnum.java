package kd.di.aiqia.common.enums;

/**
 * What a clarify question asks for. The code travels in MessageData.clarifyType; "0" means nothing
 * is being clarified.
 */
public enum ClarifyAttrTypeEnum {
    NOT_CLARIFIED("0"),
    NAME_CLARIFIED("1"),
    QUANTITY_CLARIFIED("2"),
    BRAND_CLARIFIED("3"),
    NEW_NAME_CLARIFIED("4"),
    CATEGORY_CLARIFIED("5"),
    MODEL_CLARIFIE("6"),
    MATERIAL_CLARIFIED("7");

    private final String code;

    ClarifyAttrTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The constant with that code, or null for an unknown code.
     */
    public static ClarifyAttrTypeEnum getValueByCode(String code) {
        for (ClarifyAttrTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
