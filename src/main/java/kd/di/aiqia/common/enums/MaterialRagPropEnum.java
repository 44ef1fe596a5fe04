package kd.di.aiqia.common.enums;

/**
 * Material properties offered for selection, in the order they are asked for. The value is the
 * field name on bd_material (base data) or on aiqa_goodsinfo; ID comes last and is listed when no
 * property is left blank.
 */
public enum MaterialRagPropEnum {
    CATEGORY("category", "品类", 1, false),
    BRAND("brand", "品牌", 2, false),
    NAME("name", "名称", 3, true),
    MODELNUM("modelnum", "型号", 4, true),
    ID("id", "物料", 5, true);

    private final String value;
    private final String name;
    private final int order;
    private final boolean fromBaseData;

    MaterialRagPropEnum(String value, String name, int order, boolean fromBaseData) {
        this.value = value;
        this.name = name;
        this.order = order;
        this.fromBaseData = fromBaseData;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public boolean isFromBaseData() {
        return fromBaseData;
    }

    /**
     * The constant with that value, or null for an unknown value.
     */
    public static MaterialRagPropEnum getEnumByValue(String value) {
        for (MaterialRagPropEnum prop : values()) {
            if (prop.value.equals(value)) {
                return prop;
            }
        }
        return null;
    }
}
