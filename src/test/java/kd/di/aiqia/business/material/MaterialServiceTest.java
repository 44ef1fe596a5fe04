/*
 * Tests MaterialService on materials from the data H2Host.boot() provides and on pre-quote rows
 * the helpers insert. The material tests cover paging by key, lookup by id list and lookup by
 * name, model and brand. The pre-quote tests cover batch filling and merging of rows and the
 * in-memory merge of rows that share a material. preQuote creates a bill for customer 2001 through
 * PreQuoteService and inserts its entry rows with SQL; rows reloads that bill so assertions see
 * what was stored.
 */
package kd.di.aiqia.business.material;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.H2Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.di.aiqia.business.prequote.PreQuoteService;
import kd.di.aiqia.common.entity.PageData;
import kd.di.aiqia.common.entity.material.Material;
import kd.di.aiqia.common.entity.prequote.EditMaterial;

class MaterialServiceTest {

    private final MaterialService service = new MaterialService();

    @BeforeEach
    void setUp() {
        H2Host.boot();
    }

    /** A pre-quote of customer 2001 with rows (entry id, material id or NULL, name, qty) in seq order. */
    private static long preQuote(String... rows) throws SQLException {
        // The bill must exist before its entries, since each entry row carries the new bill's id
        // as fid.
        long preQuoteId = new PreQuoteService().addPreQuoteByCustomer(2001L);
        try (Statement statement = H2Host.connection().createStatement()) {
            for (int i = 0; i < rows.length; i++) {
                // Each row string fills entry id, material, name and qty; bill id and seq are
                // appended, so "11, 3002, 'screw', 3" as the first row becomes VALUES (11, 3002,
                // 'screw', 3, <bill id>, 1).
                statement.execute("INSERT INTO t_aiqa_prequote_entry (fentryid, fmaterialid, fmaterialname, fqty, fid, fseq) VALUES ("
                        + rows[i] + ", " + preQuoteId + ", " + (i + 1) + ")");
            }
        }
        return preQuoteId;
    }

    private static DynamicObjectCollection rows(long preQuoteId) {
        // Reads the entries through the business layer, not through SQL, so the assertions see the
        // bill as the service stores it.
        return BusinessDataServiceHelper.loadSingle(preQuoteId, "aiqa_prequote").getDynamicObjectCollection("entryentity");
    }

    @Test
    void materialsAreFoundByKeyIdsAndParametersWithBrandUnitAndPicture() throws SQLException {
        // An unapproved material matching the key is neither listed nor counted.
        try (Statement statement = H2Host.connection().createStatement()) {
            statement.execute("INSERT INTO t_bd_material (fid, fname, fbaseunit, fstatus, fcreatetime) VALUES (3009, '六角螺丝', 11, 'A', TIMESTAMP '2025-04-01 09:00:00')");
        }
        // Page 1 of size 2 for "螺丝": three approved matches in total, 3003 and 3002 on this page
        // and 3001 alone on page 2.
        PageData<EditMaterial> firstPage = service.queryMaterials("螺丝", 1, 2);
        assertEquals(3, firstPage.getTotalCount());
        List<EditMaterial> page = firstPage.getData();
        assertEquals(List.of("3003", "3002"), page.stream().map(EditMaterial::getMaterialId).collect(Collectors.toList()));
        assertEquals("华力", page.get(0).getBrand());
        assertEquals("台", page.get(0).getUnitName());
        assertTrue(page.get(0).getPicture().contains("/material/p3.png"), page.get(0).getPicture());
        assertEquals("3001", service.queryMaterials("螺丝", 2, 2).getData().get(0).getMaterialId());

        // Results follow the order of the ids given; 3008 has no goods info, so its brand is null.
        List<Material> byIds = service.queryMaterials(List.of(3001L, 3008L));
        assertEquals("紧固件", byIds.get(0).getCategory());
        assertEquals(0, new BigDecimal("0.35").compareTo(byIds.get(0).getPrice()));
        assertNull(byIds.get(1).getBrand());

        Material withGoods = service.queryMaterialByParam("不锈钢螺丝", "M8x30", "金刚");
        assertEquals(3002L, withGoods.getId());
        assertEquals("金刚", withGoods.getBrand());
        assertEquals(0, new BigDecimal("0.80").compareTo(withGoods.getPrice()));
        // The brand does not have to match: 角磨机 with model GA-100 still finds 3008, and its brand
        // stays null.
        Material withoutGoods = service.queryMaterialByParam("角磨机", "GA-100", "无此品牌");
        assertEquals(3008L, withoutGoods.getId());
        assertEquals("台", withoutGoods.getBaseUnitName());
        assertNull(withoutGoods.getBrand());
        // An unknown name gives null rather than an exception.
        assertNull(service.queryMaterialByParam("不存在", "M8x30", "金刚"));
        assertTrue(service.queryMaterialByParamV2("不锈钢螺丝", "M6x20", "华力").getUrl().contains("/material/p1.png"));
    }

    @Test
    void batchUpdateFillsMaterialsPricesAndMergesRepeatedRows() throws SQLException {
        // Rows 11 and 13 share material 3002 with quantities 3 and 4; row 12 has only a name.
        long preQuoteId = preQuote("11, 3002, 'screw', 3", "12, NULL, '电线', 10", "13, 3002, 'screw again', 4");
        Map<String, String> attributes = new HashMap<>();
        attributes.put("materialid", "3004");
        // "ten" is not a number; after the batch update row 12 holds quantity 1.
        attributes.put("qty", "ten");
        service.updateMaterialAttribute(preQuoteId, 12L, attributes);

        // Fills names, brands and prices from the material data and merges rows 11 and 13 into one
        // row with 3 + 4 = 7.
        service.updateBatchPreQuoteBill(preQuoteId);

        DynamicObjectCollection rows = rows(preQuoteId);
        assertEquals(2, rows.size());
        DynamicObject screw = rows.get(0);
        assertEquals("不锈钢螺丝", screw.getString("materialname"));
        assertEquals("金刚", screw.getString("brand"));
        assertEquals(0, new BigDecimal("7").compareTo(screw.getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("0.80").compareTo(screw.getBigDecimal("unitprice")));
        assertTrue(screw.getBoolean("deal"));
        DynamicObject wire = rows.get(1);
        assertEquals("铜芯电线", wire.getString("materialname"));
        assertEquals(0, BigDecimal.ONE.compareTo(wire.getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("3.2").compareTo(wire.getBigDecimal("unitprice")));

        // The Material ids returned here are the entry ids 11 and 12 of the two rows that remain.
        assertEquals(List.of(11L, 12L), service.queryMaterialByPreId(preQuoteId, true).stream().map(Material::getId).collect(Collectors.toList()));
    }

    @Test
    void dealRepeatDataKeepsTheFirstRowOfAMaterialWithTheSummedQuantity() throws SQLException {
        // Material 3001 appears in rows 11, 13 and 14 with quantities 1, 2 and 3.
        long preQuoteId = preQuote("11, 3001, 'a', 1", "12, 3005, 'b', 5", "13, 3001, 'c', 2", "14, 3001, 'd', 3");
        DynamicObjectCollection rows = rows(preQuoteId);

        // Works on the loaded collection only; nothing is saved here.
        service.dealRepeatData(rows);

        assertEquals(List.of(11L, 12L), rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList()));
        // Row 11 keeps 3001 with 1 + 2 + 3 = 6, and rows 13 and 14 are gone.
        assertEquals(0, new BigDecimal("6").compareTo(rows.get(0).getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("5").compareTo(rows.get(1).getBigDecimal("qty")));
    }
}
