package kd.di.aiqia.business.job.bo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Daily average prices of one material for one customer over a time range, with the price-change
 * explanation configured for that pair.
 */
public class AvgPriceOfCustomerMaterialsRespDTO {
    private Long customerId;
    private Long materialId;
    private List<DateAvgPrice> avgPrices;
    private String priceActionAnalysis;

    public AvgPriceOfCustomerMaterialsRespDTO() {
    }

    public Long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public List<DateAvgPrice> getAvgPrices() {
        return avgPrices;
    }

    public void setAvgPrices(List<DateAvgPrice> avgPrices) {
        this.avgPrices = avgPrices;
    }

    public String getPriceActionAnalysis() {
        return priceActionAnalysis;
    }

    public void setPriceActionAnalysis(String priceActionAnalysis) {
        this.priceActionAnalysis = priceActionAnalysis;
    }

    /**
     * The average price of one business day. Date and price are kept exactly as given (no
     * rescaling), because callers compare prices with equals and use the date as a map key.
     */
    public static class DateAvgPrice {
        private Date bizDate;
        private BigDecimal avgPrice;
        private Date createTime;

        public DateAvgPrice(Date bizDate, BigDecimal avgPrice) {
            this.bizDate = bizDate;
            this.avgPrice = avgPrice;
        }

        public DateAvgPrice(Date bizDate, BigDecimal avgPrice, Date createTime) {
            this.bizDate = bizDate;
            this.avgPrice = avgPrice;
            this.createTime = createTime;
        }

        public Date getBizDate() {
            return bizDate;
        }

        public BigDecimal getAvgPrice() {
            return avgPrice;
        }

        public void setAvgPrice(BigDecimal avgPrice) {
            this.avgPrice = avgPrice;
        }

        public Date getCreateTime() {
            return createTime;
        }
    }
}
