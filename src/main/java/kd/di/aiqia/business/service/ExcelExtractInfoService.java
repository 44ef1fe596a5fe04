/*
 * Reads an uploaded .xlsx workbook and turns each data row of every sheet into a name, brand and
 * specification triple, finding those columns by matching header text against a synonym table.
 * Each triple is then looked up through MaterialService. The found materials are packed into one
 * "product-mutil" message that PreQuoteService adds to the given pre-quote. Parsing finishes for
 * the whole file before any lookup starts, and rows with no matching material are dropped. The
 * synonym table and the PreQuoteService instance are static and shared by every call.
 */
package kd.di.aiqia.business.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.di.aiqia.business.material.MaterialService;
import kd.di.aiqia.business.prequote.PreQuoteService;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.entity.json.JsonArray;
import kd.di.aiqia.common.entity.material.Material;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelExtractInfoService {

    private ExcelExtractInfoService() {
    }
    private static final Log logger = LogFactory.getLog(ExcelExtractInfoService.class);
    /**
     * Maps each target key to the header texts that stand for it. Matching ignores case, so a
     * header such as "NaMe" also maps to materialname.
     */
    private static final Map<String, Set<String>> columnSynonyms = new HashMap<>();

    static {
        // 初始化同义词映射
        columnSynonyms.put("materialname", new HashSet<>(Arrays.asList(
                "名称", "物料名称", "name", "Name", "NAME"
        )));
        columnSynonyms.put("brand", new HashSet<>(Arrays.asList(
                "品牌", "brand", "Brand", "BRAND"
        )));
        columnSynonyms.put("specification", new HashSet<>(Arrays.asList(
                "型号", "specification", "Specification", "SPECIFICATION"
        )));
    }
    private static final PreQuoteService preQuoteService = new PreQuoteService();

    /**
     * 解析Excel中的产品信息，查询对应物料并添加到预报价中
     * @param conversationId 会话ID
     * @param preQuoteId 预报价ID
     * @param excelInputStream 上传的Excel文件输入流
     */
    public static void excelExtractInfo(Long conversationId,Long preQuoteId, InputStream excelInputStream){
        // A file that cannot be read stops here with its error, before anything is added.
        List<Material> materialInfos = parseExcel(excelInputStream);
        // The list holds exactly one message, whose content carries all found materials at once.
        List<Msg> msgList = new ArrayList<>();
        Msg msg = new Msg();
        msg.setType("product-mutil");
        msg.setContent(combineJSON(materialInfos));
        msgList.add(msg);
        preQuoteService.addPreQuoteMaterial(conversationId,preQuoteId,msgList);
    }

    /**
     * Builds {"disabled":false,"value":[...]}, where each entry is taken from the queried material
     * rather than the parsed row, with qty preset to 0. An empty input list, or one where nothing
     * is found, gives an empty value array.
     */
    private static JSONObject combineJSON(List<Material> materialInfos) {
        JSONObject content = new JSONObject();
        JsonArray value = new JsonArray();
        for(Material materialInfo : materialInfos){
            JSONObject materialJson = new JSONObject();
            logger.info("将要查询的信息：" + materialInfo.getMaterialName() + "，" + materialInfo.getSpecification() + "，" + materialInfo.getBrand());
            MaterialService materialService = new MaterialService();
            Material material = materialService.queryMaterialByParam(materialInfo.getMaterialName(), materialInfo.getSpecification(), materialInfo.getBrand());
            logger.info("查询到的信息：" + materialInfo.getMaterialName() + "，" + materialInfo.getSpecification() + "，" + materialInfo.getBrand() + "，" + materialInfo.getId() + "，" + materialInfo.getBaseUnitName());
            // Unmatched rows are skipped, so value can be shorter than materialInfos, for example
            // 5 parsed rows with 2 matches give 2 entries.
            if (material == null) {
                continue;
            }
            materialJson.put("materialname",material.getMaterialName());
            materialJson.put("brand",material.getBrand());
            materialJson.put("specification",material.getSpecification());
            materialJson.put("materialid",material.getId());
            materialJson.put("unitname",material.getBaseUnitName());
            materialJson.put("qty",0);
            value.add(materialJson);
        }
        content.put("disabled",false);
        content.put("value",value);
        return content;
    }

    /**
     * 解析上传的Excel文件，提取产品信息
     *
     * @param excelInputStream 上传的Excel文件输入流
     * @return 提取的产品信息列表
     */
    private static List<Material> parseExcel(InputStream excelInputStream) {

        List<Material> materialInfoList = new ArrayList<>();

        // Try-with-resources closes the workbook on every exit. An IOException while reading is
        // logged and rethrown as KDBizException carrying the same message.
        try (Workbook workbook = new XSSFWorkbook(excelInputStream)) {
            // 遍历所有表格
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                Sheet sheet = workbook.getSheetAt(i);
                if (sheet == null) {
                    continue;
                }

                // 假设第一行是标题行
                Row headerRow = sheet.getRow(0);
                if (headerRow == null) {
                    continue;
                }

                // 获取标题行的列索引
                Map<String, Integer> columnIndexMap = getColumnMap(headerRow);

                // 从第二行开始遍历数据行
                for (int rowIndex = 1; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
                    Row row = sheet.getRow(rowIndex);
                    if (row == null) {
                        continue;
                    }

                    // 提取物料信息
                    Integer materialNameIndex = findSynonymColumn(columnIndexMap, "materialname");
                    Integer brandIndex = findSynonymColumn(columnIndexMap, "brand");
                    Integer specificationIndex = findSynonymColumn(columnIndexMap, "specification");

                    String materialName = getCellValue(row, materialNameIndex);
                    String brand = getCellValue(row, brandIndex);
                    String specification = getCellValue(row, specificationIndex);

                    // 任一核心字段存在时才保存
                    if (materialName != null || brand != null || specification != null) {
                        Material materialInfo = new Material();
                        materialInfo.setMaterialName(materialName);
                        materialInfo.setBrand(brand);
                        materialInfo.setSpecification(specification);
                        materialInfoList.add(materialInfo);
                    }
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
            throw new KDBizException(e.getMessage());
        }
        return materialInfoList;
    }

    /**
     * 获取标题行的列索引映射
     */
    private static Map<String, Integer> getColumnMap(Row headerRow) {
        Map<String, Integer> columnMap = new HashMap<>();
        DataFormatter formatter = new DataFormatter();
        // Formula header cells show their last cached result instead of being evaluated.
        formatter.setUseCachedValuesForFormulaCells(true);
        for (Cell cell : headerRow) {
            // Header cells of any type are read as the sheet shows them, e.g. a year column as "2024".
            // When two headers have the same trimmed text, the later column wins.
            String columnName = formatter.formatCellValue(cell).trim();
            columnMap.put(columnName, cell.getColumnIndex());
        }
        return columnMap;
    }

    /**
     * 查找列名的同义词索引
     */
    private static Integer findSynonymColumn(Map<String, Integer> columnIndexMap, String targetColumn) {
        Set<String> synonyms = columnSynonyms.get(targetColumn);
        if (synonyms != null) {
            for (String synonym : synonyms) {
                for (Map.Entry<String, Integer> entry : columnIndexMap.entrySet()) {
                    String columnName = entry.getKey();
                    if (columnName.equalsIgnoreCase(synonym)) {
                        return entry.getValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * 安全获取单元格值
     */
    private static String getCellValue(Row row, Integer columnIndex) {
        // A null index means the sheet lacks that column, so every row reads null for it.
        if (columnIndex == null) {
            return null;
        }
        // Cells never written in the row come back as null and read as absent.
        Cell cell = row.getCell(columnIndex);
        if (cell == null) {
            return null;
        }
        switch (cell.getCellType()) {
            case STRING:
                // Trimming can yield "" for whitespace-only text.
                return cell.getStringCellValue().trim();
            case NUMERIC:
                // Numbers read as plain text, e.g. 12 becomes "12" and 1.5 "1.5", and dates arrive
                // as serial numbers. Formula and blank cells fall to the default and yield null.
                return NumberToTextConverter.toText(cell.getNumericCellValue());
            case BOOLEAN:
                // Booleans become "true" or "false".
                return String.valueOf(cell.getBooleanCellValue()).trim();
            default:
                return null;
        }
    }
}
