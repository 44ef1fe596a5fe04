package kd.di.aiqia.common.enums;

/**
 * A yes/no flag stored as text, e.g. t_aiqa_his_price_task_log.fis_history_data.
 */
public enum YesOrNoEnum {
    YES("yes"),
    NO("no");

    private final String code;

    YesOrNoEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
