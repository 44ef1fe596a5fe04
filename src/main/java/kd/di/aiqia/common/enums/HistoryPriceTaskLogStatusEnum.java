package kd.di.aiqia.common.enums;

/**
 * Execution states of a history price task. The codes are the values of
 * t_aiqa_his_price_task_log.fexecution_status, which the repository SQL also writes as literals.
 */
public enum HistoryPriceTaskLogStatusEnum {
    INIT("INIT"),
    RUNNING("RUNNING"),
    SUCCESS("SUCCESS"),
    FAILED("FAILED");

    private final String code;

    HistoryPriceTaskLogStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
