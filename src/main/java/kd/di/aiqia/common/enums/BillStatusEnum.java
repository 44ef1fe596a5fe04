package kd.di.aiqia.common.enums;

/**
 * Status codes of a bill (billstatus) and their display texts.
 */
public enum BillStatusEnum {
    SAVE("A", "暂存"),
    SUBMIT("B", "已提交"),
    AUDIT("C", "已审核");

    private final String code;
    private final String desc;

    BillStatusEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * The display text of a status code, or null for an unknown code.
     */
    public static String getDescByCode(String code) {
        for (BillStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status.desc;
            }
        }
        return null;
    }
}
