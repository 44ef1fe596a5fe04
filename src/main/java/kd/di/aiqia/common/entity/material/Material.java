/*
 * Holds one material, filled through setters either from base data or from what the model
 * extracted from the user's text. Nothing is checked or converted here, so any field may be null
 * and text fields keep whatever they were given.
 */
package kd.di.aiqia.common.entity.material;

import java.math.BigDecimal;

/**
 * A material as read from base data or extracted from the user's text by the model; the quantity
 * is kept as the text given.
 */
public class Material {
    /**
     * A Long key, while quotation lines in EditMaterial carry the material id as text.
     */
    private Long id;
    private String materialName;
    private String specification;
    private String brand;
    private String category;
    private String url;
    private String uniCode;
    /**
     * Kept as given, so a value such as "3" must be parsed before any arithmetic, and text that is
     * not a number has to be handled at that point.
     */
    private String qty;
    private String baseUnitName;
    /**
     * A BigDecimal, unlike the text quantity, so it keeps the exact value and scale it was set
     * with.
     */
    private BigDecimal price;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMaterialName() {
        return materialName;
    }

    public void setMaterialName(String materialName) {
        this.materialName = materialName;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUniCode() {
        return uniCode;
    }

    public void setUniCode(String uniCode) {
        this.uniCode = uniCode;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getBaseUnitName() {
        return baseUnitName;
    }

    public void setBaseUnitName(String baseUnitName) {
        this.baseUnitName = baseUnitName;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }
}
