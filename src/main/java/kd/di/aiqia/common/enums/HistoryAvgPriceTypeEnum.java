package kd.di.aiqia.common.enums;

/**
 * Kinds of history price task; the code is stored in t_aiqa_his_price_task_log.ftype.
 */
public enum HistoryAvgPriceTypeEnum {
    CUSTOMER_MATERIAL_AVG("CUSTOMER_MATERIAL_AVG");

    private final String code;

    HistoryAvgPriceTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
