package kd.di.aiqia.common.enums;

/**
 * Time ranges of the average price history; the code is part of the t_aiqa_config_entry code.
 */
public enum TimeRangeEnum {
    LAST_90_DAYS("LAST_90_DAYS", 90);

    private final String code;
    private final int days;

    TimeRangeEnum(String code, int days) {
        this.code = code;
        this.days = days;
    }

    public String getCode() {
        return code;
    }

    public int getDays() {
        return days;
    }

    /**
     * The range with that code, or null for null or an unknown code.
     */
    public static TimeRangeEnum getByCode(String code) {
        for (TimeRangeEnum range : values()) {
            if (range.code.equals(code)) {
                return range;
            }
        }
        return null;
    }
}
