package kd.di.aiqia.business.job.vo;

import java.math.BigDecimal;

/**
 * The highest and the lowest daily average price recorded for a customer and material; either may
 * be null.
 */
public class MaxMinAvgPrice {
    private BigDecimal maxAvgPrice;
    private BigDecimal minAvgPrice;

    public MaxMinAvgPrice(BigDecimal maxAvgPrice, BigDecimal minAvgPrice) {
        this.maxAvgPrice = maxAvgPrice;
        this.minAvgPrice = minAvgPrice;
    }

    public BigDecimal getMaxAvgPrice() {
        return maxAvgPrice;
    }

    public BigDecimal getMinAvgPrice() {
        return minAvgPrice;
    }
}
