package kd.di.aiqia.common.enums;

/**
 * Why a quotation line is handed to purchasing; the description fills the purchase table.
 */
public enum PurchaseIntentEnum {
    NEW_PRODUCT_LAUNCH("新品引入"),
    NO_PRICE_AND_STOCK_OUT("无价格且缺货"),
    PRICE_MAINTENANCE("价格维护"),
    STOCK_OUT_PROCUREMENT("缺货采购");

    private final String description;

    PurchaseIntentEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
