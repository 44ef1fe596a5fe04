/*
 * Carries one day's average price-and-tax value for a customer and material pair. The repository's
 * save copies all four fields into a new entity record, so any field left null here is set as null
 * on that record.
 */
package kd.di.aiqia.business.job.bo;

import java.math.BigDecimal;
import java.util.Date;

public class AvgPriceOfCustomerMaterialsBO {
    private Date bizDate;
    private Long customerId;
    private Long materialId;
    private BigDecimal priceAndTaxAvg;

    public AvgPriceOfCustomerMaterialsBO(){}

    /**
     * Fills all four fields at once; the no-argument constructor leaves them null so they can be
     * filled through the setters.
     */
    public AvgPriceOfCustomerMaterialsBO(Date bizDate, Long customerId,
                                         Long materialId, BigDecimal priceAndTaxAvg){
        this.bizDate = bizDate;
        this.customerId = customerId;
        this.materialId = materialId;
        this.priceAndTaxAvg = priceAndTaxAvg;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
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

    public BigDecimal getPriceAndTaxAvg() {
        return priceAndTaxAvg;
    }

    public void setPriceAndTaxAvg(BigDecimal priceAndTaxAvg) {
        this.priceAndTaxAvg = priceAndTaxAvg;
    }
}
