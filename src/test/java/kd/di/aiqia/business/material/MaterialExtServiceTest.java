/*
 * Tests MaterialExtService against the H2 store that H2Host.boot() prepares before each test. A
 * test adds its own rows with plain SQL and its own knowledge chunks through GaiKnowledge.
 * getSelectItems is checked on which blank property it lists and how many options it gives.
 * queryKnowledgeData is checked on which repositories the enabled sync config names and on how
 * topK limits the hits per field. The helpers build ordered requests and flatten each select
 * result into a "property:label|label" string, so one assertEquals covers both the property and
 * its options.
 */
package kd.di.aiqia.business.material;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.H2Host;
import kd.bos.servicehelper.gai.GaiKnowledge;
import kd.di.aiqia.common.entity.material.MaterialSelect;

class MaterialExtServiceTest {

    /**
     * One service instance per test, since JUnit makes a new test-class instance for each test
     * method.
     */
    private final MaterialExtService service = new MaterialExtService();

    @BeforeEach
    void setUp() {
        H2Host.boot();
        // Chunks added by one test would otherwise still be searchable in the next.
        GaiKnowledge.clear();
    }

    /**
     * Runs the statements in order on one Statement, which is closed even when one of them fails.
     */
    private static void sql(String... statements) throws SQLException {
        try (Statement statement = H2Host.connection().createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }

    /**
     * Pairs arguments as key, value, key, value; a LinkedHashMap keeps that order, so a trailing
     * key without a value would throw ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> props(String... keysAndValues) {
        Map<String, String> props = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            props.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return props;
    }

    /**
     * Gives for example "modelnum:WP-1|WP-2|OP-1": the property's value, a colon, then the labels
     * joined by "|" in list order.
     */
    private static String listed(MaterialSelect select) {
        return select.getPropName().getValue() + ":"
                + select.getList().stream().map(MaterialSelect.SelectItem::getLabel).collect(Collectors.joining("|"));
    }

    @Test
    void getSelectItemsListsUpToSixOptionsOfTheFirstBlankProperty() throws SQLException {
        // Eight Grundfos materials 3101 to 3108: the first two are both named "water pump", so
        // among them there are seven distinct names.
        for (int i = 1; i <= 8; i++) {
            sql("INSERT INTO t_bd_material (fid, fnumber, fname, fmodelnum, fbaseunit, fstatus) VALUES ("
                            + (3100 + i) + ", 'P-" + i + "', '" + (i <= 2 ? "water pump" : "part " + i) + "', 'WP-" + i + "', 12, 'C')",
                    "INSERT INTO t_aiqa_goodsinfo (fid, fmaterial, fbrand, fcategory) VALUES (" + (4100 + i) + ", " + (3100 + i) + ", 'Grundfos', 'pumps')");
        }
        // Another pump under brand "Other", which the Grundfos filter must leave out.
        sql("INSERT INTO t_bd_material (fid, fnumber, fname, fmodelnum, fbaseunit, fstatus) VALUES (3111, 'P-11', 'oil pump', 'OP-1', 12, 'C')",
                "INSERT INTO t_aiqa_goodsinfo (fid, fmaterial, fbrand, fcategory) VALUES (4111, 3111, 'Other', 'pumps')");

        // Name is the first blank property here; seven distinct names are cut to six, so "part 8"
        // drops out and "oil pump" is excluded by brand.
        assertEquals("name:water pump|part 3|part 4|part 5|part 6|part 7",
                listed(service.getSelectItems(props("brand", "Grundfos", "name", "", "modelnum", ""))));
        // "%pump%" is used as a LIKE pattern and matches both water pumps and the oil pump, so
        // their model numbers are listed.
        assertEquals("modelnum:WP-1|WP-2|OP-1", listed(service.getSelectItems(props("name", "%pump%", "modelnum", ""))));
        // With name, brand and category all blank, category is listed even though name comes first
        // in the map, so the choice follows a fixed property order rather than the map's order.
        assertEquals("category:紧固件|电动工具|电线电缆|劳保用品|机床设备|照明",
                listed(service.getSelectItems(props("name", "", "brand", "", "category", ""))));
        // Nothing blank lists the materials themselves.
        assertEquals("id:3001", listed(service.getSelectItems(props("brand", "华力", "name", "不锈钢螺丝"))));
        // A key that names no property is passed over.
        assertEquals("id:3001", listed(service.getSelectItems(props("brand", "华力", "name", "不锈钢螺丝", "unit", "个"))));
    }

    @Test
    void queryKnowledgeDataSearchesTheConfiguredRepositories() throws SQLException {
        // topK "1" keeps one hit per field.
        Map<String, String> request = props("brand", "华力", "materialName", "不锈钢螺丝", "specification", "M6x20", "topK", "1");
        // No enabled sync config: repository 0 is searched and finds nothing.
        assertEquals("", service.queryKnowledgeData(request).get("simSpecification"));

        // The enabled config points its brand, brand-name and brand-name-model lookups at
        // repositories 71, 72 and 73.
        sql("INSERT INTO t_gai_repository (fid, fnumber, fname) VALUES (71, 'brand', '品牌'), (72, 'name', '品牌名称'), (73, 'model', '品牌名称型号')",
                "INSERT INTO t_aiqa_sync_config (fid, fenable, fbrandrag, fbrandnamerag, fbrandnamemodelrag) VALUES (1, '1', 71, 72, 73)");
        // Each repository gets one chunk for 华力 and one for 金刚; hits are reported by the second
        // argument, the chunk's key.
        GaiKnowledge.add("71", "华力", "品牌 华力");
        GaiKnowledge.add("71", "金刚", "品牌 金刚");
        GaiKnowledge.add("72", "华力 不锈钢螺丝", "华力不锈钢螺丝");
        GaiKnowledge.add("72", "金刚 不锈钢螺丝", "金刚不锈钢螺丝");
        GaiKnowledge.add("73", "华力 不锈钢螺丝 M6x20", "华力不锈钢螺丝M6x20");
        GaiKnowledge.add("73", "金刚 不锈钢螺丝 M8x30", "金刚不锈钢螺丝M8x30");

        Map<String, String> result = service.queryKnowledgeData(request);
        assertEquals("[\"华力\"]", result.get("simBrand"));
        assertEquals("[\"华力 不锈钢螺丝\"]", result.get("simMaterialName"));
        assertEquals("[\"华力 不锈钢螺丝 M6x20\"]", result.get("simSpecification"));
        request.remove("topK");
        // Without topK, both chunks of repository 73 come back, best match first.
        assertEquals("[\"华力 不锈钢螺丝 M6x20\",\"金刚 不锈钢螺丝 M8x30\"]", service.queryKnowledgeData(request).get("simSpecification"));
        // A brand matching nothing leaves simBrand as an empty string, while simMaterialName comes
        // back as an empty JSON array.
        Map<String, String> dissimilar = service.queryKnowledgeData(props("brand", "xyz"));
        assertEquals("", dissimilar.get("simBrand"));
        assertEquals("[]", dissimilar.get("simMaterialName"));

        // An absent brand or name adds nothing to the query: one read as "null" ranks the "Bull" chunks first.
        GaiKnowledge.add("72", "Bull 不锈钢螺丝", "Bull不锈钢螺丝");
        GaiKnowledge.add("73", "Bull 不锈钢螺丝 M6x20", "Bull不锈钢螺丝M6x20");
        // If the missing brand were read as the text "null", the "Bull" chunks would rank first
        // and the 华力 assertions below would fail.
        Map<String, String> noBrand = service.queryKnowledgeData(props("materialName", "不锈钢螺丝", "specification", "M6x20", "topK", "1"));
        assertEquals("[\"华力 不锈钢螺丝\"]", noBrand.get("simMaterialName"));
        assertEquals("[\"华力 不锈钢螺丝 M6x20\"]", noBrand.get("simSpecification"));
        // A missing material name is left out of the model query in the same way.
        assertEquals("[\"华力 不锈钢螺丝 M6x20\"]",
                service.queryKnowledgeData(props("brand", "华力", "specification", "M6x20", "topK", "1")).get("simSpecification"));
    }
}
