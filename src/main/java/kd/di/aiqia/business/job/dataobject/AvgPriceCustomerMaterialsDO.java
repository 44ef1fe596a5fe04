package kd.di.aiqia.business.job.dataobject;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One row of t_aiqa_avgprice_cusmats: the average tax-inclusive price of a material sold to a
 * customer on a business day. The price may be null when it comes from an aggregate over no rows.
 */
public class AvgPriceCustomerMaterialsDO {
    private Long customerId;
    private Long materialId;
    private Date bizDate;
    private BigDecimal avgPrice;
    private Date createTime;

    public AvgPriceCustomerMaterialsDO() {
    }

    public AvgPriceCustomerMaterialsDO(Long customerId, Long materialId, Date bizDate, BigDecimal avgPrice, Date createTime) {
        this.customerId = customerId;
        this.materialId = materialId;
        this.bizDate = bizDate;
        this.avgPrice = avgPrice;
        this.createTime = createTime;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public Long getMaterialId() {
        return materialId;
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
