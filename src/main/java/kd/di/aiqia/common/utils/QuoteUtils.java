package kd.di.aiqia.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Prices the entry rows of quotation bills in memory; the callers save the bills.
 */
public final class QuoteUtils {

    private QuoteUtils() {
    }

    /**
     * Sets unitprice on every entry row that has a material, from the material's goods info (the
     * last record read wins), and 0 when the material has none, so "no price" is always 0. Rows
     * whose material has a base unit also get unitid and unitname from it. Rows without a
     * material are left as they are.
     */
    public static void doQuote(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            List<Long> materialIds = new ArrayList<>(rows.size());
            for (DynamicObject row : rows) {
                long materialId = DynamicObjectUtil.getDynamicObjectLPkValue(row, "materialid");
                if (materialId != 0L) {
                    materialIds.add(materialId);
                }
            }
            if (materialIds.isEmpty()) {
                continue;
            }
            Map<Long, BigDecimal> priceMap = new HashMap<>(materialIds.size());
            Map<Object, DynamicObject> goodsInfoMap = BusinessDataServiceHelper.loadFromCache("aiqa_goodsinfo", "price , material.id",
                    new QFilter[]{new QFilter("material", "in", materialIds)});
            for (DynamicObject goodsInfo : goodsInfoMap.values()) {
                priceMap.put(goodsInfo.getLong("material.id"), goodsInfo.getBigDecimal("price"));
            }
            Map<Long, DynamicObject> baseUnitMap = new HashMap<>(materialIds.size());
            Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("bd_material", "id , baseunit",
                    new QFilter[]{new QFilter("id", "in", materialIds)});
            for (DynamicObject material : materialMap.values()) {
                baseUnitMap.put(material.getLong("id"), material.getDynamicObject("baseunit"));
            }
            for (DynamicObject row : rows) {
                long materialId = DynamicObjectUtil.getDynamicObjectLPkValue(row, "materialid");
                if (materialId == 0L) {
                    continue;
                }
                BigDecimal price = priceMap.get(materialId);
                row.set("unitprice", price == null ? BigDecimal.ZERO : price);
                DynamicObject baseUnit = baseUnitMap.get(materialId);
                if (baseUnit != null) {
                    row.set("unitid", baseUnit.getLong("id"));
                    row.set("unitname", baseUnit.getString("name"));
                }
            }
        }
    }
}
