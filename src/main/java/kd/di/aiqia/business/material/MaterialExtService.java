/*
 * Builds material selection options and similar-value suggestions for material matching.
 * getSelectItems turns attribute values into filters on the material base data and the goods info
 * table. It joins the two and groups rows on the first still-empty attribute to offer at most six
 * choices. queryKnowledgeData sends brand, name and specification text to a knowledge-base search
 * service through invokeKnowledge, and getResult reduces each response to a JSON list of titles.
 */
package kd.di.aiqia.business.material;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.di.aiqia.common.entity.json.JsonArray;
import kd.di.aiqia.common.entity.json.JsonObject;
import kd.di.aiqia.common.entity.material.MaterialSelect;
import kd.di.aiqia.common.enums.MaterialRagPropEnum;
import kd.di.aiqia.common.utils.ConvertUtil;
import kd.di.aiqia.common.utils.DynamicObjectUtil;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.StringUtil;

public class MaterialExtService {

	private static final Log logger = LogFactory.getLog(MaterialExtService.class);

	/**
	 * Group-by columns used when the attribute to pick is the model number, so each choice keeps
	 * the row's other details.
	 */
	private static final String[] MODELNUM_FIELDS = new String[]{"id", "modelnum", "name", "brand", "category", "picturefield"};

	/**
	 * Group-by columns for every other attribute not grouped on alone, including the initial ID
	 * choice; these are the same columns as above in a different order.
	 */
	private static final String[] DEFAULT_FIELDS = new String[]{"id", "modelnum", "name", "picturefield", "brand", "category"};

	/**
	 * 获取聚合之后的种类，最多聚合 6 ，多余 6 不显示
	 *
	 * @param props 名称 型号 品牌 等属性
	 * @return 聚合之后的所有种类
	 */
	public MaterialSelect getSelectItems(Map<String, String> props) {
		Map<MaterialRagPropEnum, String> matPropValues = new HashMap<>();
		// Starts at ID; a blank-valued attribute replaces it only if its enum order is lower, so
		// the lowest-ordered empty attribute becomes the one to offer choices for. Keys that match
		// no enum are ignored.
		MaterialRagPropEnum selectProp = MaterialRagPropEnum.ID;
		for (Map.Entry<String, String> entry : props.entrySet()) {
			if (StringUtil.isNotBlank(entry.getValue())) {
				MaterialRagPropEnum prop = MaterialRagPropEnum.getEnumByValue(entry.getKey());
				if (prop != null) {
					matPropValues.put(prop, entry.getValue());
				}
			} else {
				MaterialRagPropEnum emptyProp = MaterialRagPropEnum.getEnumByValue(entry.getKey());
				if (emptyProp != null && emptyProp.getOrder() < selectProp.getOrder()) {
					selectProp = emptyProp;
				}
			}
		}
		logger.info("MaterialExtService.getSelectItems 代码位置1");
		List<MaterialSelect.SelectItem> selectItemList = new ArrayList<>();
		List<Row> rowList = new ArrayList<>();
		List<QFilter> matFilters = new ArrayList<>();
		List<QFilter> goodsFilters = new ArrayList<>();
		for (Map.Entry<MaterialRagPropEnum, String> entry : matPropValues.entrySet()) {
			MaterialRagPropEnum propEnum = entry.getKey();
			String value = entry.getValue();
			// "~" counts as filled, so that attribute is never chosen for selection, but it adds
			// no filter.
			if ("~".equals(value)) {
				continue;
			}
			QFilter qFilter;
			// A value wrapped in percent signs, such as "%pump%", becomes a LIKE match; anything
			// else, such as "pump", must match exactly.
			if (value.startsWith("%") && value.endsWith("%")) {
				qFilter = new QFilter(propEnum.getValue(), "like", entry.getValue());
			} else {
				qFilter = new QFilter(propEnum.getValue(), "=", entry.getValue());
			}
			// Base-data attributes filter the material table and the rest filter the goods info
			// table, so each filter goes to the query holding its column.
			if (propEnum.isFromBaseData()) {
				matFilters.add(qFilter);
			} else {
				goodsFilters.add(qFilter);
			}
		}
		logger.info("MaterialExtService.getSelectItems matFilters={}", JsonUtils.serializeObject(matFilters));
		logger.info("MaterialExtService.getSelectItems goodsFilters={}", JsonUtils.serializeObject(goodsFilters));
		logger.info("MaterialExtService.getSelectItems 代码位置2");
		MaterialSelect materialSelect = new MaterialSelect();
		try {
			try(
					DataSet rDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"bd_material",
							"id,name, modelnum, picturefield" , matFilters.toArray(new QFilter[]{}),null);
					DataSet lDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"aiqa_goodsinfo" ,
							"brand,category,material", goodsFilters.toArray(new QFilter[]{}),null);
			) {
				logger.info("MaterialExtService.getSelectItems lDataSet={}", JsonUtils.serializeObject(lDataSet));
				logger.info("MaterialExtService.getSelectItems 代码位置3");
				// Inner join: only goods info rows whose material points to a material row that
				// passed its own filters survive.
				try(DataSet joinResult = lDataSet.join(rDataSet).on("material", "id")
						.select(new String[]{"brand", "category", "material"}, new String[]{"id", "name","modelnum", "picturefield"})
						.finish()) {
					logger.info("MaterialExtService.getSelectItems selectProp={}", selectProp.getValue());
					String[] fields = this.getGroupByFields(selectProp.getValue());
					// Grouping on the chosen fields removes duplicates, and limit(0, 6) keeps the
					// first six groups; any further ones are dropped.
					try(DataSet groupResult = joinResult.groupBy(fields).finish().limit(0, 6)) {
						for (Row row : groupResult) {
							// Each option shows the chosen attribute's value, and the whole
							// grouped row is kept alongside it.
							selectItemList.add(new MaterialSelect.SelectItem(row.getString(selectProp.getValue())));
							rowList.add(row);
						}
					}
				}
				logger.info("MaterialExtService.getSelectItems 代码位置4");
				logger.info("MaterialExtService.getSelectItems 代码位置5");
				materialSelect.setPropName(new MaterialSelect.PropName(selectProp.getValue(), selectProp.getName()));
				materialSelect.setList(selectItemList);
				materialSelect.setRowList(rowList);
			}
		} catch (Exception e) {
			// A query failure is only logged; the caller then gets a MaterialSelect whose name,
			// list and rows were never set.
			logger.error("MaterialExtService.getSelectItems error:{}", e.getMessage(), e);
		}
		return materialSelect;
	}

	/**
	 * Category, brand and name group on themselves alone, modelnum on MODELNUM_FIELDS, and
	 * anything else, such as id, on DEFAULT_FIELDS.
	 */
	private String[] getGroupByFields(String value) {
		return switch (value) {
			case "category", "brand", "name" -> new String[]{value};
			case "modelnum" -> MODELNUM_FIELDS;
			default -> DEFAULT_FIELDS;
		};
	}

	/**
	 * Returns simBrand, simMaterialName and simSpecification as JSON array strings; a key stays
	 * "[]" when its input is empty and becomes "" when the search finds nothing. Search errors
	 * propagate as KDBizException.
	 */
	public Map<String, String> queryKnowledgeData(Map<String, String> map) {
		Map<String, String> resultMap = new HashMap<>();
		resultMap.put("simBrand", "[]");
		resultMap.put("simMaterialName", "[]");
		resultMap.put("simSpecification", "[]");

		QFilter qFilter = new QFilter("enable", "=", "1");
		// Repository ids come from the enabled sync config; without one, each id stays 0 and is
		// still sent.
		DynamicObject syncConfig = BusinessDataServiceHelper.loadSingle("aiqa_sync_config", "id,brandrag,brandnamerag,brandnamemodelrag", new QFilter[]{qFilter});
		long brandLLMId = 0L;
		long brandNameLLMId = 0L;
		long brandNameModelLLMId = 0L;
		if (null != syncConfig) {
			brandLLMId = DynamicObjectUtil.getDynamicObjectLPkValue(syncConfig, "brandrag");
			brandNameLLMId = DynamicObjectUtil.getDynamicObjectLPkValue(syncConfig, "brandnamerag");
			brandNameModelLLMId = DynamicObjectUtil.getDynamicObjectLPkValue(syncConfig, "brandnamemodelrag");
			logger.info("MaterialExtService.queryKnowledgeData brandLLMId : {}, brandNameLLMId: {}, brandNameModelLLMId: {}", brandLLMId, brandNameLLMId, brandNameModelLLMId);
		}
		logger.info("MaterialExtService.queryKnowledgeData map : {}", map);
		int topK;
		try {
			topK = ConvertUtil.toInt(map.get("topK"));
		} catch (Exception e) {
			// Falls back to 8 when converting topK throws.
			topK = 8;
		}
		String brand = Objects.toString(map.get("brand"), "");
		if (!StringUtil.isEmpty(brand)) {
			String jsonRe = this.invokeKnowledge(brand, brandLLMId, topK);
			resultMap.put("simBrand", jsonRe);
		}
		String materialName = Objects.toString(map.get("materialName"), "");
		if (!StringUtil.isEmpty(materialName)) {
			// Queries build on each other: the name search uses brand plus name, so "Acme" and
			// "valve" give "Acmevalve", and the specification search appends the specification as
			// well.
			String query = brand + materialName;
			String jsonRe = this.invokeKnowledge(query, brandNameLLMId, topK);
			resultMap.put("simMaterialName", jsonRe);
		}
		String specification = map.get("specification");
		if (!StringUtil.isEmpty(specification)) {
			String query = brand + materialName + specification;
			String jsonRe = this.invokeKnowledge(query, brandNameModelLLMId, topK);
			resultMap.put("simSpecification", jsonRe);
		}
		return resultMap;
	}

	private String invokeKnowledge(String input, long repoId, int topK) {
		Map<String, Object> brandParams = new HashMap<>();
		List<Long> repoIds = Collections.singletonList(repoId);
		brandParams.put("input", input);
		brandParams.put("repoIds", repoIds);
		brandParams.put("topK", topK);

		Object[] params = {
				JsonUtils.serializeObject(brandParams)
		};
		// The untyped result is cast to a map; getResult reads errCode, status and data from it.
		Map<String, Object> responseMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiRagService", "search", params);
		logger.info("MaterialExtService.invokeKnowledge responseMap : {}", responseMap);
		return this.getResult(responseMap);
	}

	/**
	 * Serializes the map and parses it back as JSON. Success needs errCode "0" and status true;
	 * then the titles of entries with a non-empty chunk are returned as a JSON array, and an
	 * absent or empty data list gives "". Otherwise a KDBizException carrying errMsg is thrown.
	 */
	private String getResult(Map<String, Object> responseMap) {
		List<String> stringList = new ArrayList<>();
		String responseStr = JsonUtils.serializeObject(responseMap);
		JsonObject response = JsonObject.parse(responseStr);
		String errorCode = response.getString("errCode");
		boolean status = response.getBooleanValue("status");
		if ("0".equals(errorCode) && status) {
			JsonArray dataList = response.getJsonArray("data");
			logger.info("MaterialExtService.getResult dataList : {}", dataList);
			if (dataList != null && dataList.size() > 0) {
				for (Object o : dataList) {
					JsonObject dataJ = JsonObject.parse(ConvertUtil.toString(o));
					if (!StringUtil.isEmpty(dataJ.getString("chunk"))) {
						stringList.add(dataJ.getString("title"));
					}
				}
				return JsonUtils.serializeObject(stringList);
			} else {
				return "";
			}
		} else {
			String message = response.getStringValue("errMsg");
			throw new KDBizException(message);
		}
	}

}
