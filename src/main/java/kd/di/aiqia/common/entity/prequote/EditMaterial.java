/*
 * Carries one quotation line through plain getters and setters, with no logic, so every value can
 * be null until it is set. Identity fields such as the material id, number, name, code and picture
 * are text; quantity and the price history use BigDecimal; the unit price is a Double; the sign
 * position and the stock are Integers.
 */
package kd.di.aiqia.common.entity.prequote;

import java.math.BigDecimal;

/**
 * One line of a quotation card. PreQuoteService.setFieldValues fills the fields by reflection from
 * the entry row property of the same name, so the field names are part of the contract, every
 * field is a reference type and the class declares no static fields.
 */
public class EditMaterial {
    /**
     * A String, unlike the Long id of Material, so moving a material between the two needs a
     * conversion.
     */
    private String materialId;
    private String materialName;
    private String number;
    /**
     * BigDecimal here but text in Material, so a quantity taken from extracted text must be parsed
     * before it goes on a line.
     */
    private BigDecimal qty;
    private String brand;
    private String specification;
    private String unitName;
    private String uniCode;
    private String picture;
    private String currencySign;
    /**
     * Boxed, so an unset position stays null instead of reading as 0.
     */
    private Integer currentSignPosition;
    private Integer stock;
    private String description;
    /**
     * A Double, unlike the BigDecimal prices beside it, so comparing or combining them needs a
     * conversion and can lose exact decimal digits.
     */
    private Double unitPrice;
    /**
     * Average, last order and up prices are kept as separate values; nothing in the class derives
     * one from another or checks that they agree.
     */
    private BigDecimal latestAvgPrice;
    private BigDecimal lastOrderPrice;
    private BigDecimal upPrice;
    /**
     * Free text; nothing here limits its values or ties it to upPrice.
     */
    private String upStatus;

    public String getMaterialId() {
        return materialId;
    }

    public void setMaterialId(String materialId) {
        this.materialId = materialId;
    }

    public String getMaterialName() {
        return materialName;
    }

    public void setMaterialName(String materialName) {
        this.materialName = materialName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getUniCode() {
        return uniCode;
    }

    public void setUniCode(String uniCode) {
        this.uniCode = uniCode;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getCurrencySign() {
        return currencySign;
    }

    public void setCurrencySign(String currencySign) {
        this.currencySign = currencySign;
    }

    public Integer getCurrentSignPosition() {
        return currentSignPosition;
    }

    public void setCurrentSignPosition(Integer currentSignPosition) {
        this.currentSignPosition = currentSignPosition;
    }

    public Integer getStock() {
        return stock;
    }

    public void setStock(Integer stock) {
        this.stock = stock;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Double getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(Double unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getLatestAvgPrice() {
        return latestAvgPrice;
    }

    public void setLatestAvgPrice(BigDecimal latestAvgPrice) {
        this.latestAvgPrice = latestAvgPrice;
    }

    public BigDecimal getLastOrderPrice() {
        return lastOrderPrice;
    }

    public void setLastOrderPrice(BigDecimal lastOrderPrice) {
        this.lastOrderPrice = lastOrderPrice;
    }

    public BigDecimal getUpPrice() {
        return upPrice;
    }

    public void setUpPrice(BigDecimal upPrice) {
        this.upPrice = upPrice;
    }

    public String getUpStatus() {
        return upStatus;
    }

    public void setUpStatus(String upStatus) {
        this.upStatus = upStatus;
    }
}
