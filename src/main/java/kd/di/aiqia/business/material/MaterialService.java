/*
 * Loads pre-quote bills ("aiqa_prequote") and material master data ("bd_material") and builds
 * material views for callers. Brand, category and price come from goods info rows
 * ("aiqa_goodsinfo"), and picture links are turned into preview URLs with a CSRF token appended.
 * The batch update path loads a bill, copies material fields into each entry row, runs
 * QuoteUtils.doQuote, merges rows that share a material by summing their quantities, and saves the
 * bill, in that order. Other methods update single entry fields, run paged or exact-match material
 * searches, and turn a JSON output list into clarification maps. No instance state is kept; only
 * the static logger, a shared PreQuoteService and two DataSet query keys are shared.
 */
package kd.di.aiqia.business.material;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.di.aiqia.business.prequote.PreQuoteService;
import kd.di.aiqia.common.entity.PageData;
import kd.di.aiqia.common.entity.material.Material;
import kd.di.aiqia.common.entity.material.MaterialPopBO;
import kd.di.aiqia.common.entity.prequote.EditMaterial;
import kd.di.aiqia.common.utils.CSRFUtils;
import kd.di.aiqia.common.utils.ConvertUtil;
import kd.di.aiqia.common.utils.DynamicObjectUtil;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.QuoteUtils;

import org.apache.commons.collections.MapUtils;

/**
 * Holds no instance fields, so several instances behave the same; updateBatchPreQuoteBill even
 * creates a second one for its lookup.
 */
public class MaterialService {

    protected final static Log logger = LogFactory.getLog(MaterialService.class);

    /**
     * One PreQuoteService shared by every instance; queryMaterialByPreId uses it to fetch a bill's
     * entry rows.
     */
    private static final PreQuoteService preQuoteService = new PreQuoteService();

    /**
     * Algorithm key given to queryDataSet for the material query in both exact-match lookups.
     */
    private static final String QUERY_MATERIAL_KEY = "MaterialService queryMaterial";

    /**
     * Algorithm key for the goods info query in the same two lookups.
     */
    private static final String QUERY_BRAND_KEY =  "MaterialService queryBrand";

    /**
     * Returns without saving when the bill is missing or when none of its referenced materials
     * resolve to an approved material.
     */
    public void updateBatchPreQuoteBill(Long preQuoteId){
        DynamicObject preQuoteBill = queryPrequote(preQuoteId);
        if(preQuoteBill == null){
            return;
        }
        // This is the bill's own entry collection, so the field changes and row removals below are
        // what SaveServiceHelper.save persists.
        DynamicObjectCollection entryentity = preQuoteBill.getDynamicObjectCollection("entryentity");
        // The instanceof test also rejects null, so rows without a material are left out of the id
        // list.
        List<Long> materialIds = entryentity.stream().filter(entry ->
                entry.getDynamicObject("materialid") != null && entry.getDynamicObject("materialid") instanceof DynamicObject)
                .map(entry -> entry.getDynamicObject("materialid").getLong("id")).collect(Collectors.toList());
        MaterialService materialService = new MaterialService();
        // queryMaterials keeps only materials with status "C", so entries pointing at other
        // materials get no field update below.
        List<Material>  materials = materialService.queryMaterials(materialIds);
        // Nothing is quoted, merged or saved when no material resolved.
        if(materials.isEmpty()){
            return;
        }
        // The merge function keeps the later Material on a duplicate id instead of letting toMap
        // throw IllegalStateException.
        Map<Long, Material> materialMap = materials.stream().collect(Collectors.toMap(Material::getId, material -> material, (oldValue, newValue) -> newValue));
        for (DynamicObject material : entryentity) {
            DynamicObject materialInfo = material.getDynamicObject("materialid");
            if(materialInfo == null){
                continue;
            }
            Long id = materialInfo.getLong("id");
            Material materInfo = materialMap.get(id);
            logger.info("MaterialService.updateBatchPreQuoteBill materInfo= {}", JsonUtils.serializeObject(materInfo));
            if(materInfo == null){
                continue;
            }
            // Marks the row as handled and overwrites its name, specification, brand, category and
            // picture with the master data values.
            material.set("deal",true);
            material.set("materialname",materInfo.getMaterialName());
            material.set("specification",materInfo.getSpecification());
            material.set("brand", materInfo.getBrand());
            material.set("category",materInfo.getCategory());
            material.set("picture",materInfo.getUrl());
        }
        logger.info("取价前proQuote 信息校验: {}", JsonUtils.serializeObject(entryentity));
        // Pricing runs after the fields are filled and before duplicates are merged, so every row
        // is priced on its own and a merged row keeps the unit price of its first occurrence.
        QuoteUtils.doQuote(new DynamicObject[]{preQuoteBill});
        logger.info("取价后proQuote 信息校验: {}", JsonUtils.serializeObject(entryentity));

        // Merging before saving means the stored bill holds one row per material id.
        dealRepeatData(entryentity);
        SaveServiceHelper.save(new DynamicObject[]{preQuoteBill});
    }

    /**
     * Works in two passes over the same collection. The first keeps the first row per material id,
     * removes each later row and sums the removed quantities by id. The second adds that sum to
     * the kept row. Example: rows A qty 2, B qty 1, A qty 3, A qty 5 leave A and B, with reNumMap
     * {A: 8}, and A then gets qty 8 + 2 = 10.
     */
    public void dealRepeatData(DynamicObjectCollection entryentity) {
        logger.info("dealRepeatData entryentity:{}", JsonUtils.serializeObject(entryentity));
        // Only the keys matter here; the "1" value just marks an id as seen.
        Map<Long, String> reMap = new HashMap<>();
        Map<Long, BigDecimal> reNumMap = new HashMap<>();

        Iterator<DynamicObject> iterator = entryentity.iterator();
        while (iterator.hasNext()) {
            DynamicObject object = iterator.next();
            long materialId = DynamicObjectUtil.getDynamicObjectLPkValue(object, "materialid");
            logger.info("dealRepeatData materialId={}", materialId);

            if(reMap.containsKey(materialId)) {
                logger.info("MaterialService.dealRepeatData 重复的物料名materialName={} 数量={}",
                        object.getString("materialname"), object.getString("qty"));
                // The first duplicate of an id starts its running total from zero.
                BigDecimal nowNum = BigDecimal.ZERO;
                if (null != reNumMap.get(materialId)) {
                    nowNum = reNumMap.get(materialId);
                }
                reNumMap.put(materialId, nowNum.add(object.getBigDecimal("qty")));

                // Removing through the iterator lets the loop keep walking the collection it is
                // shrinking.
                iterator.remove();
            } else {
                reMap.put(materialId, "1");
            }
        }

        logger.info("dealRepeatData reNumMap:{}", JsonUtils.serializeObject(reNumMap));
        logger.info("dealRepeatData reMap:{}", JsonUtils.serializeObject(reMap));
        logger.info("dealRepeatData entryentity:{}", JsonUtils.serializeObject(entryentity));
        for (DynamicObject object : entryentity) {
            long materialId = DynamicObjectUtil.getDynamicObjectLPkValue(object, "materialid");
            logger.info("dealRepeatData object materialId={}", materialId);

            // Only the surviving first row of a duplicated id has a key here; ids seen once keep
            // their quantity.
            if(reNumMap.containsKey(materialId)) {
                BigDecimal nowNum = object.getBigDecimal("qty");
                BigDecimal addNum = reNumMap.get(materialId);
                object.set("qty", addNum.add(nowNum));
                logger.info("MaterialService.dealRepeatData 增加数量materialName={} nowNum={}, addNum={}, price={}",
                        object.getString("materialname"), nowNum, addNum, object.getBigDecimal("unitprice"));
            }
        }
    }

    /**
     * Expects the bill to exist. For the entry row whose id equals entryId, writes every map entry
     * into the row, using the key as the field name. The whole bill is saved even when no row
     * matched.
     */
    public void updateMaterialAttribute(Long preQuoteId, Long entryId, Map<String,String> attributeMap){
        DynamicObject dynamicObject = queryPrequote(preQuoteId);
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryentity) {
            Long id = entry.getLong("id");
            if(entryId.equals(id)){
                Set<Map.Entry<String, String>> attributeSet = attributeMap.entrySet();
                for (Map.Entry<String, String> attribute : attributeSet) {
                    if("qty".equals(attribute.getKey())){
                        String qty = attribute.getValue();
                        BigDecimal qtyB;
                        try {
                            // A "qty" value that ConvertUtil cannot turn into a BigDecimal falls
                            // back to one; for example "abc" is logged and stored as "1".
                            qtyB = ConvertUtil.toBigDecimal(qty);
                        } catch (Exception e) {
                            logger.error("MaterialService.updateMaterialAttribute 物料qty转换报错 qty={} , e={}", qty, e);
                            qtyB = BigDecimal.ONE;
                        }
                        // Writes the normalized text back into the caller's map entry, so the map
                        // itself changes as well as the row.
                        attribute.setValue(qtyB.toString());
                    }
                    entry.set(attribute.getKey(), attribute.getValue());
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }


    /**
     * 取价
     */
    public void quote(DynamicObject dynamicObject){

        // Only prices the given bill in memory; nothing is saved here.
        QuoteUtils.doQuote(new DynamicObject[]{dynamicObject});
    }


    /**
     * 校验物料是否存在
     * @param materialId 物料ID
     * @return 结果 true存在
     */
    public boolean isExist(Long materialId) {

        // Null and zero ids count as missing and skip the cache lookup.
        if(materialId == null || materialId == 0){
            return Boolean.FALSE;
        }

        QFilter filter = new QFilter("id", "=", materialId);
        // Only the id property is loaded, because only the presence of a row decides the result.
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache("bd_material", "id", new QFilter[]{filter});

        return material != null;
    }


    /**
     * Parses the JSON output list and returns one map per element of the parsed node. Each map
     * carries the same entry, pre-quote and clarify type context. A null entry or pre-quote id is
     * stored as a null value, not as text.
     */
    public List<Map<String, String>> parseVectorData(MaterialPopBO materialPopBO) {
        String outputList = materialPopBO.getOutputList();
        JsonNode outPutNode = JsonUtils.deserialize(outputList);
        List<Map<String, String>> result = new ArrayList<>(16);
        for (JsonNode node : outPutNode) {
            // Anonymous HashMap subclass that fills the four shared context keys in its
            // initializer block.
            Map<String, String> tempMap = new HashMap<String, String>(16) {{
                put("entryId", materialPopBO.getEntryId() == null ? null : materialPopBO.getEntryId().toString());
                put("prequoteId", materialPopBO.getPrequoteId() == null ? null : materialPopBO.getPrequoteId().toString());
                put("clarifyType", materialPopBO.getClarifyType());
                put("clarifyContentType", String.valueOf(materialPopBO.getClarifyContentType()));
            }};
            // An element without a "title" gets no "clarifyContent" key at all, rather than a null
            // value.
            JsonNode titleNode = node.get("title");
            if (titleNode != null) {
                tempMap.put("clarifyContent", titleNode.asText());
            }
            result.add(tempMap);
        }
        return result;
    }


    /**
     * 根据预报价单ID查询物料
     * @param  preQuoteId 预报价单ID
     * @return List<Material> 物料
     */
    public List<Material> queryMaterialByPreId(Long preQuoteId,boolean isDeal){
        // Returns an immutable empty list when the service yields no rows. Otherwise it builds one
        // Material per returned entry row, in the order the rows come back.
        DynamicObjectCollection dynamicObjects = preQuoteService.queryMaterial(preQuoteId, isDeal, Boolean.FALSE);
        if(CollectionUtils.isEmpty(dynamicObjects)){
            return Collections.emptyList();
        }
        List<Material> materialList = new ArrayList<>(16);
        for (DynamicObject entry : dynamicObjects) {
            Material material = new Material();
            // The Material id is the entry row's own id; qty is copied as text.
            popMaterialAttribute(entry, material);
            materialList.add(material);
        }
        return materialList;
    }


    /**
     *  根据条件查询物料
     * @param key  名称或编码关键字
     * @return  物料分页数据
     */
    public PageData<EditMaterial> queryMaterials(String key, int pageIndex, int pageSize) {
        // pageIndex is one-based and must be at least 1, and pageSize must not be negative;
        // anything else raises a KDBizException.
        if (pageIndex < 1 || pageSize < 0) {
            throw new KDBizException(ResManager.loadKDString("参数错误","MaterialService_0", "di-aiqa-business",new Object[]{}));
        }
        PageData<EditMaterial> pageData = new PageData<>();
        // Only materials with status "C" are searched.
        QFilter qFilter = new QFilter("status", "=", "C");
        if (StringUtils.isNotEmpty(key)) {
            // The result is status "C" AND (name contains key OR number contains key); an empty
            // key searches every such material.
            qFilter.and(new QFilter("name", "ftlike", "%" + key + "%").or(new QFilter("number", "ftlike","%" + key + "%")));
        }
        // pageIndex - 1 turns the caller's one-based page into the zero-based value passed to
        // load, and the rows come newest first by creation time.
        DynamicObject[] materialArr = BusinessDataServiceHelper.load("bd_material", "id,name,number ,modelnum , baseunit ,picturefield", new QFilter[]{qFilter}, "createtime desc", pageIndex - 1, pageSize);
        // The total comes from a second query with the same filter, so it counts every match, not
        // just the rows on this page.
        int totalCount = QueryServiceHelper.query("bd_material", "id", new QFilter[]{qFilter}).size();
        // An empty page still reports the requested paging values and the overall total.
        if (ArrayUtils.isEmpty(materialArr)) {
            pageData.setData(Collections.emptyList());
            pageData.setCurrentPage(pageIndex);
            pageData.setPageSize(pageSize);
            pageData.setTotalCount(totalCount);
            return pageData;
        }
        List<DynamicObject> materialList = Arrays.stream(materialArr).collect(Collectors.toList());
        List<Long> materialIds = materialList.stream().map(ma -> ma.getLong("id")).collect(Collectors.toList());
        queryInventoryById(materialIds);

        List<DynamicObject> brandInfo = queryBrandById(materialIds);
        Map<Long, String> barcodeMap = new HashMap<>();
        for (DynamicObject dynamicObject : materialList) {
            Long materialId = dynamicObject.getLong("id");
            String barcode = "not support";
            barcodeMap.putIfAbsent(materialId,barcode);
        }
        // Maps material id to brand text; when a material has several goods info rows, the later
        // one wins.
        Map<Long, String> brandMap = brandInfo.stream().collect(Collectors.toMap(ba -> ba.getLong("material.id"), ba -> ba.getString("brand"), (oldValue, newValue) -> newValue));
        // Produces one EditMaterial per loaded material, in page order.
        List<EditMaterial> editMaterials = setMaterialValue(materialList, barcodeMap, brandMap);
        pageData.setData(editMaterials);
        pageData.setCurrentPage(pageIndex);
        pageData.setPageSize(pageSize);
        pageData.setTotalCount(totalCount);
        return pageData;
    }

    /**
     * Loads goods info rows for the given material ids from the cache and returns just their
     * values. The list is empty when none match.
     */
    private List<DynamicObject> queryBrandById(List<Long> materialIds) {
        QFilter qFilter = new QFilter("material", "in", materialIds);
        Map<Object, DynamicObject> brandMap = BusinessDataServiceHelper.loadFromCache("aiqa_goodsinfo", "material , brand", new QFilter[]{qFilter});
        if (MapUtils.isEmpty(brandMap)) {
            return Collections.emptyList();
        }
        return brandMap.values().stream().collect(Collectors.toList());
    }

    /**
     * Builds one EditMaterial per material in input order. Every material is expected to carry a
     * base unit, because its name is read without a null check. A missing brand becomes an empty
     * string.
     */
    private List<EditMaterial> setMaterialValue(List<DynamicObject> materialList, Map<Long, String> barcodeMap, Map<Long, String> brandMap) {
        List<EditMaterial> editMaterials = new ArrayList<>(16);
        for (DynamicObject material : materialList) {
            long materialId = material.getLong("id");
            EditMaterial temp = new EditMaterial() {{
                setMaterialName(material.getString("name"));
                setMaterialId(String.valueOf(material.getLong("id")));
                setNumber(material.getString("number"));
                setSpecification(material.getString("modelnum"));
                setUniCode(barcodeMap.get(materialId));
                // A non-empty picture field becomes storage real path, then attachment preview
                // URL, then the URL with a CSRF token appended; an empty one leaves the picture
                // null.
                setPicture(StringUtils.isNotEmpty(material.getString("picturefield")) ? CSRFUtils.appendCsrfToken(UrlService.getAttachmentPreviewUrl(FileServiceExtFactory.getImageFileServiceExt().getRealPath(material.getString("picturefield")))) : null);
                setUnitName(material.getDynamicObject("baseunit").getString("name"));
                setBrand(brandMap.get(materialId) == null ? "" : brandMap.get(materialId));
            }};
            editMaterials.add(temp);
        }
        return editMaterials;
    }

    /**
     * Loads inventory rows whose masterid is one of the given ids and returns them as a list. The
     * list is empty when the cache yields nothing.
     */
    private List<DynamicObject> queryInventoryById(List<Long> materialIds) {
        QFilter qFilter = new QFilter("masterid", "in", materialIds);
        Map<Object, DynamicObject> materialInventory = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo", "masterid , barcode", new QFilter[]{qFilter});
        if (MapUtils.isEmpty(materialInventory)) {
            return Collections.emptyList();
        }
        return materialInventory.values().stream().collect(Collectors.toList());
    }

    /**
     * 物料属性赋值
     * @param  entry 报价entry
     * @param  material 物料
     */
    private void popMaterialAttribute(DynamicObject entry, Material material) {
        // The qty is copied with String.valueOf, so a null quantity becomes the text "null".
        material.setId(entry.getLong("id"));
        material.setUniCode(entry.getString("unicode"));
        material.setMaterialName(entry.getString("materialname"));
        material.setBrand(entry.getString("brand"));
        material.setCategory(entry.getString("category"));
        material.setSpecification(entry.getString("specification"));
        material.setQty(String.valueOf(entry.get("qty")));
    }


    /**
     * Loads the full bill with all fields from the cache, or null when no bill has that id, which
     * updateBatchPreQuoteBill checks for.
     */
    private DynamicObject queryPrequote(Long preQuoteId) {
        QFilter filter = new QFilter("id", "=", preQuoteId);
        return BusinessDataServiceHelper.loadSingleFromCache("aiqa_prequote", new QFilter[]{filter});
    }


    /**
     * 更新报价单
     * @param materialIdMap 报价信息
     */
    private void updatePreQuote(Map<Long, DynamicObject> materialIdMap,Map<Long, Object> priceMap, Map<Long, DynamicObject> baseunitMap) {
        // For each material id, writes its price (null when priceMap has none) and, when a base
        // unit is known, its unit id and name into the mapped entry row. A null map skips that
        // part entirely.
        for (Map.Entry<Long, DynamicObject> entry : materialIdMap.entrySet()) {
            Long materialId = entry.getKey();
            DynamicObject value = entry.getValue();
            if(priceMap != null) {
                Object price = priceMap.get(materialId);
                value.set("unitprice", price);
            }

            if(baseunitMap != null) {
                DynamicObject baseunit = baseunitMap.get(materialId);
                if(baseunit != null) {
                    value.set("unitid", baseunit.getLong("id"));
                    value.set("unitname", baseunit.getString("name"));
                }
            }

        }
    }

    /**
     * @param materialMap       物料信息
     */
    private Map<Long, DynamicObject> getBaseUnitMap(Map<Object, DynamicObject> materialMap) {
        //封装报价的参数
        return materialMap.values().stream().collect(
                Collectors.toMap(material -> material.getLong("id"), material -> (DynamicObject) material.get("baseunit"),
                        (oldValue, newValue) -> newValue));
    }

    /**
     * Keys each goods info row's price by its material id; on duplicate ids the later row wins.
     */
    private Map<Long, Object> getPriceMap(Map<Object, DynamicObject> goodInfoMap){
        //封装报价的参数
        return goodInfoMap.values().stream().collect(Collectors.toMap(goodInfo -> goodInfo.getLong("material.id"), goodInfo -> goodInfo.get("price"), (oldValue, newValue) -> newValue));
    }


    /**
     * Returns an empty mutable list for null or empty input. Otherwise it returns only materials
     * with status "C", each enriched from the first goods info row found for it.
     */
    public List<Material> queryMaterials(List<Long> materialIds) {
        List<Material> materialList = new ArrayList<>();
        if(CollectionUtils.isEmpty(materialIds)){
            return materialList;
        }
        QFilter idFilter = new QFilter("id", "in", materialIds);
        idFilter.and("status","=","C");
        DynamicObjectCollection materialCollection = QueryServiceHelper.query("bd_material", "id, name, modelnum,baseunit.name,picturefield", new QFilter[]{idFilter});
        // An empty filter array means every goods info row is read, not just the rows for these
        // ids.
        DynamicObjectCollection brandCollection = QueryServiceHelper.query("aiqa_goodsinfo", "id, material, brand, price, category", new QFilter[0]);
        Map<String,List<DynamicObject>> map = null;
        if(!CollectionUtils.isEmpty(brandCollection)) {
            List<DynamicObject> list = new ArrayList<>(brandCollection);
            // Groups goods rows by the material value read as text, so lookups below use the id
            // converted with String.valueOf; for example id 1001 matches key "1001".
            map = list.stream().collect(Collectors.groupingBy(x -> x.getString("material")));
        }
        for (DynamicObject d : materialCollection) {
            Material material = new Material();
            long id = d.getLong("id");
            material.setId(id);
            material.setMaterialName(d.getString("name"));
            material.setSpecification(d.getString("modelnum"));
            material.setBaseUnitName(d.getString("baseunit.name"));
            // The preview URL is built for every row, whatever the picture field holds.
            material.setUrl(CSRFUtils.appendCsrfToken(UrlService.getAttachmentPreviewUrl(FileServiceExtFactory.getImageFileServiceExt().getRealPath(d.getString("picturefield")))));

            if(map != null) {
                List<DynamicObject> brandInfo = map.get(String.valueOf(id));
                if(!CollectionUtils.isEmpty(brandInfo)){
                    // When a material has several goods rows, the first in query order supplies
                    // brand, category and price.
                    DynamicObject brand = brandInfo.get(0);
                    logger.info("MaterialService.queryMaterials brand={}", JsonUtils.serializeObject(brand));
                    material.setBrand(brand.getString("brand"));
                    material.setCategory(brand.getString("category"));
                    material.setPrice(brand.getBigDecimal("price"));
                }
            }

            materialList.add(material);

        }
        return materialList;
    }

    /**
     * All three arguments must be non-empty, or a KDBizException is thrown. Materials are matched
     * exactly on name and model number and goods info on brand, both newest modified first. The
     * method returns null when no material matches.
     */
    public Material queryMaterialByParam(String materialName, String modelNum, String brand){
        Material material = new Material();
        if(StringUtils.isEmpty(materialName) || StringUtils.isEmpty(modelNum) || StringUtils.isEmpty(brand) ){
            throw new KDBizException(ResManager.loadKDString("参数错误。","CustomerService_3", "di-aiqa-business",new Object[]{}));
        }
        QFilter qFilter = new QFilter("name","=", materialName);
        qFilter.and("modelnum","=",modelNum);
        QFilter brandFilter = new QFilter("brand","=", brand);
        try (DataSet materialSet = QueryServiceHelper.queryDataSet(QUERY_MATERIAL_KEY, "bd_material", "id, name, modelnum,baseunit.name", new QFilter[]{qFilter}, "modifytime desc");
             DataSet brandSet = QueryServiceHelper.queryDataSet(QUERY_BRAND_KEY, "aiqa_goodsinfo", "id, material, brand, price", new QFilter[]{brandFilter}, "modifytime desc")) {
            if(materialSet.isEmpty()){
                return null;
            }
            // With no goods row for the brand, only master fields are filled. The loop overwrites
            // the same Material on each row, so the last row read, the least recently modified, is
            // the one returned.
            if(!materialSet.isEmpty() && brandSet.isEmpty()){
                for (Row row : materialSet) {
                    material.setId(row.getLong("id"));
                    material.setMaterialName(row.getString("name"));
                    material.setSpecification(row.getString("modelnum"));
                    material.setBaseUnitName(row.getString("baseunit.name"));
                }
                return material;
            }
            // The left join keeps every matching material and pairs it with goods rows where the
            // material id equals the goods row's material; unmatched materials get null brand and
            // price.
            try (DataSet res = materialSet.leftJoin(brandSet).on("id", "material")
                    .select(new String[]{"id", "name", "modelnum","baseunit.name"},
                            new String[]{"brand", "price"}).finish();) {
                // The joined set is only empty if the material set was, so this mirrors the
                // earlier null return.
                if(res.isEmpty()){
                    return null;
                }
                // As above, each joined row overwrites the same Material, so the values from the
                // last joined row are returned.
                for (Row row : res) {
                    material.setId(row.getLong("id"));
                    material.setMaterialName(row.getString("name"));
                    material.setSpecification(row.getString("modelnum"));
                    material.setBrand(row.getString("brand"));
                    material.setPrice(row.getBigDecimal("price"));
                    material.setBaseUnitName(row.getString("baseunit.name"));
                }
            }
        }
        return material;
    }

    /**
     * Works like queryMaterialByParam, and also reads the picture field to set a preview URL with
     * a CSRF token. The URL is set only on the joined path; the path without goods rows leaves it
     * unset.
     */
    public Material queryMaterialByParamV2(String materialName, String modelNum, String brand){
        Material material = new Material();
        if(StringUtils.isEmpty(materialName) || StringUtils.isEmpty(modelNum) || StringUtils.isEmpty(brand) ){
            throw new KDBizException(ResManager.loadKDString("参数错误。","CustomerService_3", "di-aiqa-business",new Object[]{}));
        }
        QFilter qFilter = new QFilter("name","=", materialName);
        qFilter.and("modelnum","=",modelNum);
        QFilter brandFilter = new QFilter("brand","=", brand);
        try (DataSet materialSet = QueryServiceHelper.queryDataSet(QUERY_MATERIAL_KEY, "bd_material", "id, name, modelnum,baseunit.name,picturefield", new QFilter[]{qFilter}, "modifytime desc");
             DataSet brandSet = QueryServiceHelper.queryDataSet(QUERY_BRAND_KEY, "aiqa_goodsinfo", "id, material, brand, price", new QFilter[]{brandFilter}, "modifytime desc")) {
            if(materialSet.isEmpty()){
                return null;
            }
            // Without a goods row for the brand, the result keeps only the last material row's
            // master fields and no picture URL.
            if(!materialSet.isEmpty() && brandSet.isEmpty()){
                for (Row row : materialSet) {
                    material.setId(row.getLong("id"));
                    material.setMaterialName(row.getString("name"));
                    material.setSpecification(row.getString("modelnum"));
                    material.setBaseUnitName(row.getString("baseunit.name"));
                }
                return material;
            }
            // picturefield is carried through the join so each joined row can build its preview
            // URL.
            try (DataSet res = materialSet.leftJoin(brandSet).on("id", "material")
                    .select(new String[]{"id", "name", "modelnum","baseunit.name","picturefield"},
                            new String[]{"brand", "price"}).finish();) {
                if(res.isEmpty()){
                    return null;
                }
                for (Row row : res) {
                    material.setId(row.getLong("id"));
                    material.setMaterialName(row.getString("name"));
                    material.setSpecification(row.getString("modelnum"));
                    material.setBrand(row.getString("brand"));
                    material.setPrice(row.getBigDecimal("price"));
                    material.setBaseUnitName(row.getString("baseunit.name"));
                    // Same real path, then preview URL, then CSRF token chain used elsewhere in
                    // this class, applied to each joined row in turn.
                    material.setUrl(CSRFUtils.appendCsrfToken(UrlService.getAttachmentPreviewUrl(FileServiceExtFactory.getImageFileServiceExt().getRealPath(row.getString("picturefield")))));
                }
                logger.info("queryMaterialByParamV2 materail:{}", JsonUtils.serializeObject(material));
            }
        }
        return material;
    }
}
