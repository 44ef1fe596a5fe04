/*
 * Keeps a pre-quote bill (aiqa_prequote) and its material entry rows in step with a chat
 * conversation. It creates the bill; adds, merges or replaces rows; runs MaterialService.quote on
 * the bill; saves it; and publishes the result to the conversation through MessageManager. The
 * methods that push a quotation card share one path: load the bill from cache, build the two
 * header tabs (bill info and customer info), turn each entry row into an EditMaterial with a
 * picture URL and stock from the scm inventory table, then publish. Rows that cannot be quoted are
 * marked with the entry's yxdc flag, which dealPurchase and getQuoteMaterialInfo set and which the
 * two query methods use to hide rows. Other methods build purchase tables for such rows and
 * produce or fetch Excel and PNG attachments of the bill on demand.
 */
package kd.di.aiqia.business.prequote;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.di.aiqia.business.job.AvgPriceOfCustomerMaterialsService;
import kd.di.aiqia.business.job.AvgPriceOfCustomerMaterialsServiceImpl;
import kd.di.aiqia.business.material.MaterialService;
import kd.di.aiqia.business.message.MessageManager;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.entity.prequote.EditMaterial;
import kd.di.aiqia.common.entity.prequote.PreQuoteContent;
import kd.di.aiqia.common.entity.prequote.PreQuoteHeader;
import kd.di.aiqia.common.entity.prequote.Purchase;
import kd.di.aiqia.common.enums.BillStatusEnum;
import kd.di.aiqia.common.enums.PurchaseIntentEnum;
import kd.di.aiqia.common.utils.CSRFUtils;
import kd.di.aiqia.common.utils.DynamicObjectUtil;
import kd.di.aiqia.common.utils.ExcelUtil;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.QuoteUtils;
import kd.di.aiqia.common.utils.StringUtil;
import kd.di.aiqia.common.utils.UploadUtil;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * <p>
 * 预报价单服务
 */
public class PreQuoteService {

    private static final Log logger = LogFactory.getLog(PreQuoteService.class);

    /**
     * Resource project key passed to every ResManager.loadKDString call in this class, together
     * with each text's own PreQuoteService_n key.
     */
    private static final String SYSTEM_TYPE = "di-aiqa-business";

    private static final String DOT = ".";

    // 货币代码
    private static final String CURRENCY_NAME = "CNY";
    // 货币符号
    private static final String CURRENCY_SIGN = "¥";
    // 基础资料-ID：货币id
    private static final long CURRENCY = 1;
    // 货币符号位置 0:前符号  1:后符号
    private static final int CURRENCY_SIGN_POSITION = 0;

    /**
     * Asked once per shown row, in the methods that compute a price trend, for the customer's
     * latest average price of that material; a null answer makes setPriceInfo report no change.
     */
    AvgPriceOfCustomerMaterialsService avgPriceOfCustomerMaterialsService = new AvgPriceOfCustomerMaterialsServiceImpl();

    /**
     * 通过客户，创建预报价单
     *
     * @param customerId
     * @return
     */
    public Long addPreQuoteByCustomer(Long customerId) {
        // A bill cannot exist without a customer, so a null id fails before any object is built or
        // numbered.
        if (customerId == null) {
            logger.info("创建预报价单失败，客户id为空。");
            throw new KDBizException(ResManager.loadKDString("客户id为空。", "PreQuoteService_9", SYSTEM_TYPE));
        }

        // The bill number comes from the code rule registered for aiqa_prequote, evaluated against
        // this still-empty object.
        DynamicObject dynObject = BusinessDataServiceHelper.newDynamicObject("aiqa_prequote");
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynObject.getDataEntityType().getName(), dynObject, null);
        String codeNumber = CodeRuleServiceHelper.getNumber(codeRule, dynObject);
        dynObject.set("billno", codeNumber);
        // New bills start in status A; getBillBaseInfo later shows the matching text through
        // BillStatusEnum.
        dynObject.set("billstatus", "A");
        // The creator comes from the request context and the modifier from UserServiceHelper; both
        // timestamps take the current time.
        dynObject.set("org", RequestContext.get().getOrgId());
        dynObject.set("creator", RequestContext.get().getCurrUserId());
        dynObject.set("createtime", new Date());
        dynObject.set("modifier", UserServiceHelper.getCurrentUserId());
        dynObject.set("modifytime", new Date());
        dynObject.set("customerid", customerId);
        // Settlement and local currency both get CURRENCY, while the pushed cards show
        // CURRENCY_NAME and CURRENCY_SIGN independently of these stored ids.
        dynObject.set("settlecurrency", CURRENCY);
        dynObject.set("currency", CURRENCY);
        // The id of the new bill is read from the first object that save returns.
        Object[] resArr = SaveServiceHelper.save(new DynamicObject[]{dynObject});
        DynamicObject dynObj = (DynamicObject) resArr[0];
        return dynObj.getLong("id");
    }

    /**
     * 查询预报价单
     *
     * @param conversationId
     * @param preQuoteId
     * @param conversationName
     * @return
     */
    public void queryPreQuote(Long conversationId, Long preQuoteId, String conversationName) {
        if (preQuoteId == null) {
            logger.info("查询预报价单失败，预报价单id为空。");
            throw new KDBizException(ResManager.loadKDString("预报价单id为空。", "PreQuoteService_8", SYSTEM_TYPE));
        }
        // A missing bill raises a business exception, so nothing is pushed.
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingleFromCache(preQuoteId, "aiqa_prequote");
        if (dynObj == null) {
            throw new KDBizException(ResManager.loadKDString("预报价单不存在。", "PreQuoteService_6", SYSTEM_TYPE));
        }
        // customerId feeds the latest-average-price lookup made for each shown row below.
        Long customerId = dynObj.getDynamicObject("customerid").getLong("id");
        // Two header tabs in display order: seq 1 bill info, then seq 2 customer info.
        List<PreQuoteHeader> headerRsps = new ArrayList<PreQuoteHeader>(2);
        PreQuoteHeader billBaseInfo = getBillBaseInfo(dynObj, CURRENCY_NAME);
        headerRsps.add(billBaseInfo);
        PreQuoteHeader customerInfo = getCustomerInfo(dynObj.getDynamicObject("customerid"));
        headerRsps.add(customerInfo);
        DynamicObjectCollection materialColls = dynObj.getDynamicObjectCollection("entryentity");

        // A bill with no entry rows ends here with only a log line and nothing is pushed. The case
        // below, where every row is skipped, pushes a text instead.
        if (CollectionUtils.isEmpty(materialColls)) {
            logger.info("没有需要推送的产品，conversationId： {}， preQuoteId:{}", conversationId, preQuoteId);
            return;
        }
        // One batched material query gives the stored picture paths keyed by material id; rows
        // whose id resolves to 0 never appear in it.
        Map<Long, String> pictureUrlMap = getBatchMaterialUrlById(materialColls);
        logger.info("报价单图片链接： {}", JsonUtils.serializeObject(pictureUrlMap));

        // Collects the names of shown rows that have a zero price, no stock record or stock of 0
        // or less; the size of this list picks the top text.
        List<String> outOfStockOrPriceMaterials = new ArrayList<>(materialColls.size()); // 无货或无价格要新增供需产品的物料名称
        // Fields in this list are not copied by setFieldValues. picture, materialId, stock and the
        // currency fields are set before the copy and would otherwise be overwritten from
        // same-named entry properties. The price-trend fields and description are filled after it.
        // unitName, number and uniCode stay unset.
        List<String> ignoreFields = Arrays.asList("materialId", "unitName", "number", "uniCode",
                "currencySign", "currentSignPosition",  "stock", "picture","latestAvgPrice",
                "upStatus","upPrice","lastOrderPrice" , "description"); // 设置忽略字段
        List<EditMaterial> materialRsps = new ArrayList<>(materialColls.size());
        // Ids of all rows, zero ids and hidden rows included, go into one stock lookup;
        // getStockByMaterialId splits them into batches of 1000.
        List<Long> materialIds= materialColls.stream().map(entry -> getMaterialLongId(entry.get("materialid"))).collect(Collectors.toList());
        Map<Long, Long> stockMaterialIdMap = getStockByMaterialId(materialIds);
        for (DynamicObject material : materialColls) {
            Object rawMaterial = material.get("materialid");
            Long materialId = getMaterialLongId(rawMaterial);
            // Skipped rows count toward neither the shown list nor the flagged names, which is
            // what the comparison of the two sizes below depends on.
            if (Long.compare(materialId, 0L) == 0 || material.getBoolean("yxdc")) {
                // 物料id为0或已标记yxdc的行不展示
                continue;
            }
            // The stored picture path is resolved to a real path by the image file service, turned
            // into an attachment preview URL and given a CSRF token; rows without a picture get
            // null.
            String pictureUrl 
                = pictureUrlMap.get(materialId) != null ? CSRFUtils.appendCsrfToken(UrlService.getAttachmentPreviewUrl(FileServiceExtFactory.getImageFileServiceExt().getRealPath(pictureUrlMap.get(materialId)))) : null;
            EditMaterial materialRsp = new EditMaterial();
            materialRsp.setPicture(pictureUrl);
            materialRsp.setMaterialId(String.valueOf(materialId));
            materialRsp.setCurrencySign(CURRENCY_SIGN);
            materialRsp.setCurrentSignPosition(CURRENCY_SIGN_POSITION);
            // Stock stays unset when the inventory table has no row for this material, and such a
            // row counts as out of stock below.
            Long stock = stockMaterialIdMap.get(materialId);
            if (stock != null) {
                materialRsp.setStock(stock.intValue());
            }
            // Copies every other EditMaterial field, by reflection, from the entry property of the
            // same name.
            setFieldValues(materialRsp, material, null, ignoreFields);

            // 利用material上面的description字段来存放产品的描述
            materialRsp.setDescription(material.getDynamicObject("materialid").getString("description"));

            BigDecimal unitPrice = material.getBigDecimal("unitprice");
            // A zero price, a missing stock or stock of 0 or less each flag the row without
            // removing it from the card. For example, price 8.5 with stock 0 is flagged, while
            // price 8.5 with stock 3 is not.
            if (BigDecimal.ZERO.compareTo(unitPrice) == 0 || stock == null || stock <= 0) {
                outOfStockOrPriceMaterials.add(material.getString("materialname"));
            }
            // One service call per shown row. A null average, meaning no price history, yields
            // upStatus 0 and upPrice 0.
            BigDecimal latestAvgPrice = avgPriceOfCustomerMaterialsService.getCustomerMaterialLatestAvgPrice(customerId, materialId);
            setPriceInfo(materialRsp, unitPrice, latestAvgPrice);
            materialRsps.add(materialRsp);
        }
        // Every row was skipped, so a plain text message replaces the card.
        if (materialRsps.isEmpty()) {
            logger.info("没有需要推送的产品，conversationId： {}， preQuoteId:{}", conversationId, preQuoteId);
            String topContent = "没有需要推送的产品";
            pushText(conversationId, topContent); // 推送文本消息
            return;
        }
        
        String topContent = "";
        // The flagged count is compared with the rows shown, so the "cannot quote" text needs every
        // shown row flagged. For example, with 3 rows, 1 skipped and 2 flagged, it is selected.
        if(outOfStockOrPriceMaterials.isEmpty()) {
            topContent = ResManager.loadKDString("请确认和报价", "PreQuoteService_15", SYSTEM_TYPE);
        } else if (outOfStockOrPriceMaterials.size() < materialRsps.size()) {
            topContent = ResManager.loadKDString("存在部分“无价格”或“无货”产品，请确认或直接报价。", "PreQuoteService_16", SYSTEM_TYPE);
        } else {
            topContent = ResManager.loadKDString("以下产品“无价格”或“无货”，无法报价，您可发起以销定采。", "PreQuoteService_17", SYSTEM_TYPE);
        }
        // 推送消息
        pushQuoteDetail(conversationId, materialRsps, headerRsps, null, topContent);
    }

    /**
     * Compares the row's unit price with the customer's latest average price. upPrice is the
     * absolute gap; upStatus is 1 when the price is above the average, 0 when compareTo finds them
     * equal, and 2 when it is below. For example, unit 12.00 against average 10 gives upPrice 2.00
     * and status 1, and 10.0 against 10.00 gives status 0.
     */
    private void setPriceInfo(EditMaterial materialRsp, BigDecimal unitPrice, BigDecimal latestAvgPrice) {
        // lastOrderPrice repeats the same average value, not a separate order lookup.
        materialRsp.setLatestAvgPrice(latestAvgPrice);
        materialRsp.setLastOrderPrice(latestAvgPrice);
        // With no average, upPrice is zero rather than null; when an average exists, unitPrice has
        // to be non-null for the subtraction and the comparisons.
        materialRsp.setUpPrice(latestAvgPrice == null ? BigDecimal.ZERO : latestAvgPrice.subtract(unitPrice).abs());
        if (latestAvgPrice != null) {
            if (unitPrice.compareTo(latestAvgPrice) > 0) {
                materialRsp.setUpStatus("1"); // 上涨
            } else if (unitPrice.compareTo(latestAvgPrice) == 0) {
                materialRsp.setUpStatus("0"); // 持平
            } else if (unitPrice.compareTo(latestAvgPrice) < 0) {
                materialRsp.setUpStatus("2"); // 下跌
            }
        } else {
            materialRsp.setUpStatus("0");// 持平
        }
    }

    /**
     * Used at confirmation. It builds the shown rows like queryPreQuote but without stock flags or
     * price trend, recomputes each shown row's amount, saves the bill and publishes a
     * quotation-result card that carries the given message.
     */
    public void queryPreQuoteForMessage(Long conversationId, Long preQuoteId , String message) {
        if (preQuoteId == null) {
            logger.info("查询预报价单失败，预报价单id为空。");
            throw new KDBizException(ResManager.loadKDString("预报价单id为空。", "PreQuoteService_8", SYSTEM_TYPE));
        }
        DynamicObject preQuote = BusinessDataServiceHelper.loadSingleFromCache(preQuoteId, "aiqa_prequote");
        if (preQuote == null) {
            throw new KDBizException(ResManager.loadKDString("预报价单不存在。", "PreQuoteService_6", SYSTEM_TYPE));
        }
        List<PreQuoteHeader> headerRsps = new ArrayList<PreQuoteHeader>(2);
        PreQuoteHeader billBaseInfo = getBillBaseInfo(preQuote, CURRENCY_NAME);
        headerRsps.add(billBaseInfo);
        PreQuoteHeader customerInfo = getCustomerInfo(preQuote.getDynamicObject("customerid"));
        headerRsps.add(customerInfo);
        // Unlike queryPreQuote there is no empty check here: with no rows the bill is still saved
        // and a card with an empty list is pushed.
        DynamicObjectCollection materialColls = preQuote.getDynamicObjectCollection("entryentity");
        Map<Long, String> pictureUrlMap = getBatchMaterialUrlById(materialColls);
        logger.info("报价单图片链接： {}", JsonUtils.serializeObject(pictureUrlMap));
        List<String> ignoreFields = Arrays.asList("materialId", "unitName", "number", "uniCode",
                "currencySign", "currentSignPosition",  "stock", "picture","latestAvgPrice",
                "upStatus","upPrice","lastOrderPrice" , "description"); // 设置忽略字段
        List<EditMaterial> materialRsps = new ArrayList<>(materialColls.size());
        List<Long> materialIds= materialColls.stream().map(entry -> getMaterialLongId(entry.get("materialid"))).collect(Collectors.toList());
        Map<Long, Long> stockMaterialIdMap = getStockByMaterialId(materialIds);
        for (DynamicObject material : materialColls) {
            Object rawMaterial = material.get("materialid");
            Long materialId = getMaterialLongId(rawMaterial);
            // Hidden rows keep their stored amount, because setAmount runs only for rows that
            // reach the end of this loop.
            if (materialId == 0L || material.getBoolean("yxdc")) {
                // 物料id为0或已标记yxdc的行不展示
                continue;
            }
            String pictureUrl
                    = pictureUrlMap.get(materialId) != null ? CSRFUtils.appendCsrfToken(UrlService.getAttachmentPreviewUrl(FileServiceExtFactory.getImageFileServiceExt().getRealPath(pictureUrlMap.get(materialId)))) : null;
            EditMaterial materialRsp = new EditMaterial();
            materialRsp.setPicture(pictureUrl);
            materialRsp.setMaterialId(String.valueOf(materialId));
            materialRsp.setCurrencySign(CURRENCY_SIGN);
            materialRsp.setCurrentSignPosition(CURRENCY_SIGN_POSITION);
            Long stock = stockMaterialIdMap.get(materialId);
            if (stock != null) {
                materialRsp.setStock(stock.intValue());
            }
            setFieldValues(materialRsp, material, null, ignoreFields);

            // 利用material上面的description字段来存放产品的描述
            materialRsp.setDescription(material.getDynamicObject("materialid").getString("description"));
            materialRsps.add(materialRsp);
            // Runs after the row is added to the response. An amount over the limit throws before
            // anything is saved or pushed, and rows handled earlier keep their new amounts only in
            // memory.
            setAmount(material);
        }
        // 重新计算金额并保存
        SaveServiceHelper.save(new DynamicObject[]{preQuote});
        // 推送消息
        pushQuoteDetailForMessage(conversationId, materialRsps, headerRsps, "", message);
    }

    /**
     * Rounds qty × unitPrice to 2 decimals, half-up, and rejects totals above 9999999999999. For
     * example, qty 3 × 1.005 = 3.015 becomes 3.02. A null quantity or price leaves the stored
     * amount unchanged.
     */
    private static void setAmount(DynamicObject material) {
        BigDecimal qty = material.getBigDecimal("qty");
        BigDecimal unitPrice = material.getBigDecimal("unitprice");

        if (qty == null || unitPrice == null) {
            return;
        }

        BigDecimal total = qty.multiply(unitPrice);
        BigDecimal totalPrice = total.setScale(2, RoundingMode.HALF_UP);
        // 校验金额，防止超出字段位数
        if (totalPrice.compareTo(new BigDecimal("9999999999999")) > 0) {
            throw new KDBizException(ResManager.loadKDString("物料金额过大，请调整物料数量。", "PreQuoteService_25", SYSTEM_TYPE));
        }
        material.set("amount", totalPrice);
    }

    /**
     * 推送报价结果消息
     *
     * @param conversationId
     * @param materialRsps
     * @param headerRsps
     * @param title
     * @param text
     */
    public void pushQuoteDetailForMessage(Long conversationId, List<EditMaterial> materialRsps, List<PreQuoteHeader> headerRsps
            , String title,String text) {

        // 构建message
        ArrayList<MessageData> returnList = new ArrayList<>(1);
        // Publishes one TABLE message holding a single quotation-result entry. Its map holds
        // disabled=false, the title, the text, the rows and the header tabs. Unlike
        // pushQuoteDetail there is no separate text entry, no updateTime and no title lookup.
        MessageData messageData = new MessageData();
        List<Msg> msgs = new ArrayList<>(2);

        Msg msgObj = new Msg();
        // 放入第一个JSON数据
        HashMap<String, Object> msgMap = new HashMap<>(4);
        msgMap.put("disabled", false);
        msgMap.put("title", title);
        msgMap.put("text", text);
        msgMap.put("list", materialRsps);
        msgMap.put("tabsInfo", headerRsps);
        msgObj.setContent(msgMap);
        msgObj.setType("quotation-result");
        msgs.add(msgObj);

        messageData.setMsg(msgs);
        messageData.setClarify(false);
        messageData.setMessageType("TABLE");
        // The conversation id travels as text in the payload and as the Long publish key, so a
        // null id fails here.
        messageData.setConversationId(conversationId.toString());
        returnList.add(messageData);
        MessageManager.publish(conversationId, returnList);
    }

    /**
     * 报价单明细推送
     *
     * @param conversationId
     * @param materialRsps
     * @param headerRsps
     * @param title
     */
    public void pushQuoteDetail(Long conversationId, List<EditMaterial> materialRsps, List<PreQuoteHeader> headerRsps, String title,
                                String textContent) {
        // 构建message
        if (StringUtils.isEmpty(title)) {
            // An empty title falls back to the conversation's name, or to an empty string when the
            // conversation is not found.
            DynamicObject conversationObj = BusinessDataServiceHelper.loadSingleFromCache(conversationId, "aiqa_conversation");
            title = conversationObj == null ? "" : conversationObj.getString("name");
        }
        ArrayList<MessageData> returnList = new ArrayList<>(1);
        MessageData messageData = new MessageData();
        List<Msg> msgs = new ArrayList<>(2);
        // 添加推送文本
        if (StringUtils.isNotEmpty(textContent)) {
            // The optional text entry is placed ahead of the card in the message list.
            Msg textMsg = new Msg();
            textMsg.setType("text");
            textMsg.setContent(textContent);
            msgs.add(textMsg);
        }

        Msg msgObj = new Msg();
        // 放入第一个JSON数据
        HashMap<String, Object> msgMap = new HashMap<>(4);
        msgMap.put("disabled", false);
        msgMap.put("title", title);
        // updateTime is today's date from getCurrentDate; quotation-edit is the card type that
        // editPreQuote later searches for among the messages it is given.
        msgMap.put("updateTime", getCurrentDate());
        msgMap.put("list", materialRsps);
        msgMap.put("tabsInfo", headerRsps);
        msgObj.setContent(msgMap);
        msgObj.setType("quotation-edit");
        msgs.add(msgObj);

        messageData.setMsg(msgs);
        messageData.setClarify(false);
        messageData.setMessageType("TABLE");
        messageData.setConversationId(conversationId.toString());
        returnList.add(messageData);

        MessageManager.publish(conversationId, returnList);
    }

    /**
     * Formats the server's current date, in the default time zone, as yyyy-MM-dd.
     */
    private String getCurrentDate() {
        LocalDate currentDate = LocalDate.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        return currentDate.format(formatter);
    }

    /**
     * 获取客户信息
     *
     * @param customerObj
     * @return
     */
    public PreQuoteHeader getCustomerInfo(DynamicObject customerObj) {
        // A bill without a customer stops here. The resulting tab is seq 2, with the customer
        // number marked required and the name optional.
        if (customerObj == null) {
            logger.info("客户信息为空。");
            throw new KDBizException(ResManager.loadKDString("抱歉,客户信息为空。", "PreQuoteService_10", SYSTEM_TYPE));
        }
        List<PreQuoteHeader.Content> contents = new ArrayList<PreQuoteHeader.Content>(2);
        PreQuoteHeader.Content codeContent = new PreQuoteHeader.Content();
        codeContent.setKey("客户编码");
        codeContent.setValue(customerObj.getString("number"));
        codeContent.setRequired(true);
        contents.add(codeContent);

        PreQuoteHeader.Content nameContent = new PreQuoteHeader.Content();
        nameContent.setKey("客户名称");
        nameContent.setValue(customerObj.getString("name"));
        nameContent.setRequired(false);
        contents.add(nameContent);

        PreQuoteHeader customerRsp = new PreQuoteHeader();
        customerRsp.setSeq(2);
        customerRsp.setName("客户信息");
        customerRsp.setContent(contents);
        return customerRsp;
    }

    /**
     * 获取报价单前端推送需要的基础信息
     *
     * @param preQuoteObj 报价单
     * @param currencyName 货币名称
     * @return
     */
    public PreQuoteHeader getBillBaseInfo(DynamicObject preQuoteObj, String currencyName) {
        // Builds the seq 1 tab: the status text translated from the stored code by BillStatusEnum,
        // the bill number and the given currency name. Status and number are marked required.
        List<PreQuoteHeader.Content> contents = new ArrayList<PreQuoteHeader.Content>(3);
        PreQuoteHeader.Content billStatusContent = new PreQuoteHeader.Content();
        billStatusContent.setKey("数据状态");
        String billStatus = preQuoteObj.getString("billstatus");
        billStatusContent.setValue(BillStatusEnum.getDescByCode(billStatus));
        billStatusContent.setRequired(true);
        contents.add(billStatusContent);

        PreQuoteHeader.Content billNoContent = new PreQuoteHeader.Content();
        billNoContent.setKey("编码");
        billNoContent.setValue(preQuoteObj.getString("billno"));
        billNoContent.setRequired(true);
        contents.add(billNoContent);

        PreQuoteHeader.Content currencyContent = new PreQuoteHeader.Content();
        currencyContent.setKey("币别");
        currencyContent.setValue(currencyName);
        currencyContent.setRequired(false);
        contents.add(currencyContent);

        PreQuoteHeader baseInfoRsp = new PreQuoteHeader();
        baseInfoRsp.setSeq(1);
        baseInfoRsp.setName("基本信息");
        baseInfoRsp.setContent(contents);
        return baseInfoRsp;
    }

    /**
     * 重新组装后台存放的报价单物料数据
     */
    public DynamicObjectCollection setMaterials(DynamicObject preQuoteObj, DynamicObjectCollection materialColls,
                                                DynamicObjectType entryType, List<EditMaterial> materialList) {
        // Merges new materials into the entry rows. An id already present adds to that row's
        // quantity; other entries become new rows. MaterialService.quote then runs on the bill and
        // amounts are recomputed. A null collection is replaced by a fresh one.
        DynamicObjectCollection newMaterialColls = materialColls == null ? new DynamicObjectCollection() : materialColls;
        // Keyed by the material id text. With duplicate ids in materialList the last one supplies
        // the quantity for a merge; if no row matches, every duplicate is appended as its own row.
        Map<String, EditMaterial> editMaterialMap = new HashMap<>(materialList.size());

        for (EditMaterial eidtMaterial : materialList) {
            editMaterialMap.put(eidtMaterial.getMaterialId(), eidtMaterial);
        }
        // 已存在的物料累加数量
        List<String> repeatMaterialId = new ArrayList<>(materialList.size());
        // Existing rows are matched by the text form of their material id. For example, a row for
        // material 100 with qty 2 and an incoming "100" with qty 3 ends with qty 5. Rows without a
        // material object are passed over.
        for (DynamicObject dynObj : newMaterialColls) {
            DynamicObject materialObj = dynObj.getDynamicObject("materialid");
            if (materialObj == null) continue;
            String materialId = materialObj.getString("id");
            if(StringUtils.isNotEmpty(materialId) && editMaterialMap.containsKey(materialId)){
              EditMaterial eidtMaterial = editMaterialMap.get(materialId);
              BigDecimal qty = eidtMaterial.getQty();
              BigDecimal oldQty = dynObj.getBigDecimal("qty");
                logger.info("PreQuoteService.setMaterials eidtMaterial={},qty={},oldQty={}");
              BigDecimal all = qty.add(oldQty);
              dynObj.set("qty", all);
              repeatMaterialId.add(materialId);
          }
        }
        // Removes merged entries from the caller's own list, so afterwards materialList holds only
        // the entries appended as new rows.
        materialList.removeIf(materialItem -> repeatMaterialId.contains(materialItem.getMaterialId()));

        for (int i = 0; i < materialList.size(); i++) {
            EditMaterial materialCon = materialList.get(i);
            DynamicObject material = new DynamicObject(entryType);
            // A null id leaves materialid null, and a non-numeric one throws
            // NumberFormatException.
            Long materialId = materialCon.getMaterialId() == null ? null : Long.valueOf(Long.parseLong(materialCon.getMaterialId()));
            material.set("materialid", materialId);
            material.set("materialname", materialCon.getMaterialName());
            material.set("qty", materialCon.getQty());
            material.set("brand", materialCon.getBrand());
            material.set("specification", materialCon.getSpecification());
            material.set("unitname", materialCon.getUnitName());
            // New rows are marked deal=true, the flag that queryMaterial can filter on.
            material.set("deal", true);
            // seq is one past the current size, so appending to 3 rows numbers the new ones 4, 5
            // and so on.
            material.set("seq", newMaterialColls == null ? 1 : newMaterialColls.size() + 1);
            newMaterialColls.add(material);
        }

        MaterialService materialService = new MaterialService();
        materialService.quote(preQuoteObj); // 后台引擎进行报价

        for (DynamicObject material : newMaterialColls) {
            logger.info("当前物料单价为: {}", material.getBigDecimal("unitprice"));
            // Rows still missing a quantity or price after quoting keep their amount. The others
            // get the exact product, without the 2-decimal rounding that setAmount applies.
            if (material.getBigDecimal("qty") == null || material.getBigDecimal("unitprice") == null) {
                continue;
            }
            BigDecimal amount = material.getBigDecimal("qty")
                    .multiply(material.getBigDecimal("unitprice")); // 后台获取报价后进行计算 amount
            material.set("amount", amount);
        }
        return newMaterialColls;
    }

    /**
     * Replaces all entry rows with materialList in its order, so quantities are overwritten rather
     * than summed as in setMaterials, then quotes and recomputes amounts the same way.
     * materialColls has to be non-null because it is cleared first.
     */
    public DynamicObjectCollection setMaterialsForEdit(DynamicObject preQuoteObj, DynamicObjectCollection materialColls, DynamicObjectType entryType,
                                                       List<EditMaterial> materialList) {
        logger.info("PreQuoteService.setMaterialsForEdit 修改前的物料materialColls={}", JsonUtils.serializeObject(materialColls));
        logger.info("PreQuoteService.setMaterialsForEdit 修改后的物料materialList={}", JsonUtils.serializeObject(materialList));
       // The collection passed in by editPreQuote is the bill's own entry collection, so clearing
       // it drops the old rows from preQuoteObj as well before the refill.
       materialColls.clear();
        logger.info("PreQuoteService.setMaterialsForEdit 修改后的物料清空materialColls={}", JsonUtils.serializeObject(materialColls));
        for (int i = 0; i < materialList.size(); i++) {
            EditMaterial materialCon = materialList.get(i);
            DynamicObject material = new DynamicObject(entryType);
            Long materialId = materialCon.getMaterialId() == null ? null : Long.valueOf(Long.parseLong(materialCon.getMaterialId()));
            material.set("materialid", materialId);
            material.set("materialname", materialCon.getMaterialName());
            material.set("qty", materialCon.getQty());
            material.set("brand", materialCon.getBrand());
            material.set("specification", materialCon.getSpecification());
            material.set("unitname", materialCon.getUnitName());
            material.set("deal", true);
            // Counting from the cleared collection numbers the rows 1 for the first entry up to n
            // for the last.
            material.set("seq", materialColls == null ? 1 : materialColls.size() + 1);
            materialColls.add(material);
        }

        MaterialService materialService = new MaterialService();
        materialService.quote(preQuoteObj); // 后台引擎进行报价

        for (DynamicObject material : materialColls) {
            if (material.getBigDecimal("qty") == null || material.getBigDecimal("unitprice") == null) {
            continue;
            }
            BigDecimal amount = material.getBigDecimal("qty")
                    .multiply(material.getBigDecimal("unitprice")); // 后台获取报价后进行计算 amount
            material.set("amount", amount);
        }
        return materialColls;
    }

    /**
     * 添加预报价单物料
     */
    public void addPreQuoteMaterial(Long conversationId, Long preQuoteId, List<Msg> msgList) {
        logger.info("开始添加预报价单：{}", msgList);
        // Only the first message is read. Its content is round-tripped through JSON to turn the
        // generic map into a PreQuoteContent.
        if (msgList==null || msgList.isEmpty()) {
            logger.info("添加预报价单-物料明细失败，没有需要添加的物料信息:{}", msgList);
            throw new KDBizException(ResManager.loadKDString("抱歉, 请先选择物料。", "PreQuoteService_7", SYSTEM_TYPE));
        }
        Object materialObj = msgList.get(0).getContent();
        String materialJson = JsonUtils.serializeObject(materialObj);
        logger.info("添加预报价单-物料明细json:{}", materialJson);
        PreQuoteContent quoteContent = JsonUtils.deserializeObject(materialJson, new TypeReference<PreQuoteContent>() {
        });
        // A missing content and an empty value list both count as no material selected.
        if (quoteContent == null || quoteContent.getValue() == null || quoteContent.getValue().isEmpty()) {
            logger.info("添加预报价单-物料明细失败,没有需要添加的物料信息或报价单id为空,预报价单id：{}，此次添加物料：{}", preQuoteId, materialJson);
            throw new KDBizException(ResManager.loadKDString("抱歉, 请先选择物料。", "PreQuoteService_7", SYSTEM_TYPE));
        }
        DynamicObject preQuoteObj = BusinessDataServiceHelper.loadSingleFromCache(preQuoteId, "aiqa_prequote");
        if (preQuoteObj == null) {
            throw new KDBizException(ResManager.loadKDString("抱歉, 预报价单不存在。", "PreQuoteService_6", SYSTEM_TYPE));
        }
        Long customerId = preQuoteObj.getDynamicObject("customerid").getLong("id");
        DynamicObjectCollection materialColls = preQuoteObj.getDynamicObjectCollection("entryentity");
        DynamicObjectType entryType = materialColls.getDynamicObjectType();
        // setMaterials edits materialColls in place and trims quoteContent's value list.
        // newMaterialColls is that same collection, since materialColls was already dereferenced
        // above and is not null.
        DynamicObjectCollection newMaterialColls = setMaterials(preQuoteObj, materialColls, entryType, quoteContent.getValue());
        preQuoteObj.set("entryentity", materialColls);
        SaveServiceHelper.save(new DynamicObject[] {preQuoteObj});
        logger.info("保存预报价单完毕，开始组装推送数据----");
        List<PreQuoteHeader> headerRsps = new ArrayList<PreQuoteHeader>(2);
        PreQuoteHeader billBaseInfo = getBillBaseInfo(preQuoteObj, CURRENCY_NAME);
        headerRsps.add(billBaseInfo);
        PreQuoteHeader customerInfo = getCustomerInfo(preQuoteObj.getDynamicObject("customerid"));
        headerRsps.add(customerInfo);

        // 获取物料图片。
        Map<Long, String> pictureUrlMap = getBatchMaterialUrlById(newMaterialColls);
        logger.info("报价单图片链接： {}", JsonUtils.serializeObject(pictureUrlMap));

        List<String> outOfStockOrPriceMaterials = new ArrayList<>(materialColls.size()); // 无货或无价格要新增供需产品的物料名称
        List<String> ignoreFields = Arrays.asList("materialId", "unitName", "number", "uniCode",
                "currencySign", "currentSignPosition",  "stock", "picture","latestAvgPrice",
                "upStatus","upPrice","lastOrderPrice" , "description"); // 设置忽略字段
        List<EditMaterial> materialRsps = new ArrayList<>(materialColls.size());
        // Stock is looked up for the ids of materialColls, the same collection the loop below
        // walks.
        List<Long> materialIds= materialColls.stream().map(entry -> getMaterialLongId(entry.get("materialid"))).collect(Collectors.toList());
        Map<Long, Long> stockMaterialIdMap = getStockByMaterialId(materialIds);
        // Unlike queryPreQuote, this loop skips nothing: rows with id 0 and rows flagged yxdc are
        // shown as well.
        for (DynamicObject material : newMaterialColls) {

            Object rawMaterial = material.get("materialid");
            Long materialId = getMaterialLongId(rawMaterial);

            String pictureUrl
                    = pictureUrlMap.get(materialId) != null ? CSRFUtils.appendCsrfToken(UrlService.getAttachmentPreviewUrl(FileServiceExtFactory.getImageFileServiceExt().getRealPath(pictureUrlMap.get(materialId)))) : null;

            EditMaterial materialRsp = new EditMaterial();
            materialRsp.setPicture(pictureUrl);
            materialRsp.setMaterialId(String.valueOf(materialId));
            materialRsp.setCurrencySign(CURRENCY_SIGN);
            materialRsp.setCurrentSignPosition(CURRENCY_SIGN_POSITION);
            Long stock = stockMaterialIdMap.get(materialId);
            if (stock != null) {
                materialRsp.setStock(stock.intValue());
            }
            setFieldValues(materialRsp, material, null, ignoreFields);

            // 利用material上面的description字段来存放产品的描述
            Object  tempMaterial=material.get("materialid");
            // A row just appended by setMaterials holds a Long material id and gets an empty
            // description, and a loaded material object supplies its own. Any other value, such as
            // a name-only row, keeps the description the new EditMaterial starts with.
            if (tempMaterial instanceof Long){
                materialRsp.setDescription("");
            }
            else if (tempMaterial instanceof DynamicObject){
                materialRsp.setDescription(material.getDynamicObject("materialid").getString("description"));
            }

            BigDecimal unitPrice = material.getBigDecimal("unitprice");
            if(BigDecimal.ZERO.compareTo(unitPrice) == 0 || stock == null || stock <= 0) {
                outOfStockOrPriceMaterials.add(material.getString("materialname"));
            }
            BigDecimal latestAvgPrice = avgPriceOfCustomerMaterialsService.getCustomerMaterialLatestAvgPrice(customerId, materialId);
            setPriceInfo(materialRsp, unitPrice, latestAvgPrice);
            materialRsps.add(materialRsp);
        }

        String topContent = "";
        if(outOfStockOrPriceMaterials.isEmpty()) {
            topContent = ResManager.loadKDString("请确认和报价", "PreQuoteService_15", SYSTEM_TYPE);
        } else if (outOfStockOrPriceMaterials.size() < materialColls.size()) {
            topContent = ResManager.loadKDString("存在部分“无价格”或“无货”产品，请确认或直接报价。", "PreQuoteService_16", SYSTEM_TYPE);
        } else {
            topContent = ResManager.loadKDString("以下产品“无价格”或“无货”，无法报价，您可发起以销定采。", "PreQuoteService_17", SYSTEM_TYPE);
        }
        
        // Runs after the rows and the top text are built, so nothing it changes on the bill
        // reaches this card.
        QuoteUtils.doQuote(new DynamicObject[] {preQuoteObj});

        // 推送消息
        pushQuoteDetail(conversationId, materialRsps, headerRsps, null, topContent);
        logger.info("添加预报价单-物料明细结束----,推送信息为： {}", JsonUtils.serializeObject(materialRsps));
    }

    /**
     *  获取物料图片链接Map Key: 物料id Value： 物料图片信息。
     * @param materialEntry 物料分录 DynamicObjectCollection
     * @return Map<Long, String> key: 物料Id value : 物料图片url
     */
    private Map<Long, String> getBatchMaterialUrlById(DynamicObjectCollection materialEntry) {
        Map<Long, String> pictureMap = new HashMap<>(16);
        // An empty entry list returns an empty map without a query.
        if (CollectionUtils.isEmpty(materialEntry)) {
            return pictureMap;
        }
        // 获取 List<Long> 物料id
        List<Long> materialIdList = convertToMaterialIds(materialEntry);
        // 过滤条件
        QFilter qFilter = new QFilter("id", "in", materialIdList);
        // Loads only the id and picturefield of the referenced bd_material records, through the
        // cache.
        Map<Object, DynamicObject> materialMap =  BusinessDataServiceHelper.loadFromCache("bd_material", "id , picturefield", new QFilter[] {qFilter});
        logger.info("getBatchMaterialUrlById materialIdList: {} , result is : {}",JsonUtils.serializeObject(materialIdList), JsonUtils.serializeObject(materialMap));
        List<DynamicObject> materialList = materialMap.values().stream().collect(Collectors.toList());
        // The value stays the stored picture path; callers build the preview URL. If two records
        // share an id, the first one kept wins.
        pictureMap = materialList.stream().collect(Collectors.toMap(
                        materialInfo -> materialInfo.getLong("id") // key mapper: id
                      , materialInfo -> materialInfo.getString("picturefield") // 返回图片路径，不转换url
                      , (oldValue , newValue) -> oldValue));
        return pictureMap;
    }

    /**
     *  将物料分录集合转为 物料Id集合
     * @param materialEntry 物料分录
     * @return 物料Id集合
     */
    private List<Long> convertToMaterialIds(DynamicObjectCollection materialEntry) {
        // Ids that resolve to 0 are dropped, so the IN filter holds only real ids. For example,
        // rows with 100, null and "200" give [100, 200].
        List<Long> materialIdList = new ArrayList<>(16);
        for (DynamicObject material : materialEntry) {
            Object rawMaterial = material.get("materialid");
            Long materialId = getMaterialLongId(rawMaterial);
            if(materialId != 0L) {
                materialIdList.add(materialId);
            }
        }
        return materialIdList;
    }

    /**
     * Normalises a materialid value that may be a Long, a loaded material object or numeric text.
     * Null, empty text and any other type give 0, and non-numeric text throws
     * NumberFormatException.
     */
    private Long getMaterialLongId(Object rawMaterial) {
        Long materialId = 0L;
        if (rawMaterial instanceof Long) {            
            materialId = (Long) rawMaterial;
        } else if (rawMaterial instanceof DynamicObject) {
            materialId = ((DynamicObject) rawMaterial).getLong("id");
        } else if (rawMaterial instanceof String) { //物料JSON格式为String的解析。
            if (ObjectUtils.isNotEmpty(rawMaterial))
            {
                materialId = Long.parseLong(rawMaterial.toString());
            } 
        }
        return materialId;
    }

    /**
     * 编辑预报价单物料
     */
    public List<Msg> editPreQuote(Long conversationId, Long preQuoteId, List<Msg> msgList, String title) {
        logger.info("开始编辑预报价单");
        // Every early exit returns msgList untouched, so the caller gets its messages back
        // unchanged when there is nothing to edit.
        if (msgList==null || msgList.isEmpty()) {
            logger.info("编辑预报价单-物料明细失败，没有需要添加的物料信息:{}", msgList);
            return msgList;
        }
        Msg msg=null;
        for (Msg item:msgList) {
            String type = item.getType();
            if ("quotation-edit".equals(type)) {
                // 取最后一个quotation-edit类型的消息
                msg=item;
            }
        }
        logger.info("PreQuoteService.editPreQuote msg={}", JsonUtils.serializeObject(msg));

        if(null==msg){
            logger.info("编辑预报价单-物料明细失败，没有需要添加的物料信息:{}", msgList);
            return  msgList;
        }

        Object materialObj = msg.getContent();
        String materialJson = JsonUtils.serializeObject(materialObj);
        logger.info("添加预报价单-物料明细json:{}", materialJson);
        // The edit card carries its rows under list, read with getList, not under value as in
        // addPreQuoteMaterial.
        PreQuoteContent quoteContent = JsonUtils.deserializeObject(materialJson, new TypeReference<PreQuoteContent>() {
        });
        if (quoteContent == null) {
            logger.info("编辑预报价单-物料明细失败，没有需要添加的物料信息或报价单id为空，预报价单id：{}，此次添加物料：{}", preQuoteId, materialJson);
            return  msgList;
        }
        DynamicObject preQuoteObj = BusinessDataServiceHelper.loadSingleFromCache(preQuoteId, "aiqa_prequote");
        if (preQuoteObj == null) {
            logger.info("预报价单id不存在preQuoteId： {} ， conversationId: {}", preQuoteId , conversationId);
            return  msgList;
        }
        DynamicObjectCollection oriMaterialColl =  preQuoteObj.getDynamicObjectCollection("entryentity");
        DynamicObjectType entryType = oriMaterialColl.getDynamicObjectType();
        // Rows are replaced wholesale, quoted and saved before the card is rebuilt from them.
        DynamicObjectCollection materialColls = setMaterialsForEdit(preQuoteObj, oriMaterialColl, entryType, quoteContent.getList());
        SaveServiceHelper.save(new DynamicObject[] {preQuoteObj});

        List<PreQuoteHeader> headerRsps = new ArrayList<PreQuoteHeader>(2);
        PreQuoteHeader billBaseInfo = getBillBaseInfo(preQuoteObj, CURRENCY_NAME);
        headerRsps.add(billBaseInfo);
        PreQuoteHeader customerInfo = getCustomerInfo(preQuoteObj.getDynamicObject("customerid"));
        headerRsps.add(customerInfo);

        Map<Long, String> pictureUrlMap = getBatchMaterialUrlById(materialColls);
        logger.info("报价单图片链接： {}", JsonUtils.serializeObject(pictureUrlMap));
        List<String> ignoreFields = Arrays.asList("materialId", "unitName", "number", "uniCode",
                "currencySign", "currentSignPosition",  "stock", "picture","latestAvgPrice",
                "upStatus","upPrice","lastOrderPrice" , "description"); // 设置忽略字段
        List<EditMaterial> materialRsps = new ArrayList<>(materialColls.size());
        List<Long> materialIds= materialColls.stream().map(entry -> getMaterialLongId(entry.get("materialid"))).collect(Collectors.toList());
        Map<Long, Long> stockMaterialIdMap = getStockByMaterialId(materialIds);
        // Rows here get no price trend, no stock flag and no yxdc filtering; unit price and the
        // other copied fields come straight from the freshly quoted rows.
        for (DynamicObject material : materialColls) {
            EditMaterial materialRsp = new EditMaterial();
            Object rawMaterial = material.get("materialid");
            Long materialId = getMaterialLongId(rawMaterial);
            String pictureUrl
                    = pictureUrlMap.get(materialId) != null ? CSRFUtils.appendCsrfToken(UrlService.getAttachmentPreviewUrl(FileServiceExtFactory.getImageFileServiceExt().getRealPath(pictureUrlMap.get(materialId)))) : null;
            materialRsp.setPicture(pictureUrl);
            materialRsp.setMaterialId(String.valueOf(materialId));
            materialRsp.setCurrencySign(CURRENCY_SIGN);
            materialRsp.setCurrentSignPosition(CURRENCY_SIGN_POSITION);
            Long stock = stockMaterialIdMap.get(materialId);
            if (stock != null) {
                materialRsp.setStock(stock.intValue());
            }
            setFieldValues(materialRsp, material, null, ignoreFields);
            // 利用material上面的description字段来存放产品的描述
            Object  tempMaterial=material.get("materialid");
            if (tempMaterial instanceof Long){
                materialRsp.setDescription("");
            }
            else if (tempMaterial instanceof DynamicObject){
                materialRsp.setDescription(material.getDynamicObject("materialid").getString("description"));
            }
            materialRsps.add(materialRsp);
        }

        // The chosen message's content is swapped in place for a new map, so the returned list
        // carries the edited card. Unlike pushQuoteDetail this map has no updateTime.
        HashMap<String, Object> msgMap = new HashMap<>(4);
        msgMap.put("disabled", false);
        msgMap.put("title", title);
        msgMap.put("list", materialRsps);
        msgMap.put("tabsInfo", headerRsps);
        msg.setContent(msgMap);
        return msgList;
    }

    /**
     * 预报价单物料明细
     *
     * @param preQuoteId
     * @return
     */
    public DynamicObjectCollection queryMaterial(Long preQuoteId, Boolean isDeal, boolean onlyNoMatsOrPrice) {
        // A null id yields an empty collection rather than an exception.
        if (preQuoteId == null) {
            logger.info("查询预报价单失败，预报价单id为空。");
            return new DynamicObjectCollection();
        }
        // Selects header fields plus aliased entry fields, so each returned row describes one
        // entry line under short names such as materialid and unitprice.
        String selectFields = "billno,billstatus,currency,currency.name, currency.sign," +
                "entryentity.id id, " +
                "entryentity.materialid materialid," +
                "entryentity.materialname materialname," +
                "entryentity.specification specification," +
                "entryentity.brand brand," +
                "entryentity.category category," +
                "entryentity.unicode unicode," +
                "entryentity.unitid unitid," +
                "entryentity.unitname unitname," +
                "entryentity.qty qty," +
                "entryentity.unitprice unitprice," +
                "entryentity.amount amount," +
                "entryentity.picture picture," +
                "entryentity.seq seq";
        QFilter qFilter = new QFilter("id", "=", preQuoteId);
        // A null isDeal puts no condition on the deal flag; true or false keeps only the matching
        // rows.
        if (isDeal != null) {
            qFilter.and(new QFilter("entryentity.deal", "=", isDeal));
        }
        if (onlyNoMatsOrPrice) {
            // Adds the condition (materialid = 0 OR unitprice = 0), meaning rows with no material
            // or no price.
            qFilter.and(new QFilter("entryentity.materialid", "=", 0).or(new QFilter("entryentity.unitprice", "=", 0)));
        }
        // Rows come back in entry seq order.
        String orderFields = "entryentity.seq asc";
        return QueryServiceHelper.query("aiqa_prequote", selectFields, qFilter.toArray(), orderFields);
    }


    /**
     * 查询无货或无价格的物料
     *
     * @param conversationId 会话id
     * @param preQuoteId 预报价单id
     * @return
     */
    public void queryNoStockOrPrice(Long conversationId, Long preQuoteId) {
        if (preQuoteId == null) {
            logger.info("查询预报价单失败，预报价单id为空。");
            throw new KDBizException(ResManager.loadKDString("抱歉,预报价单id为空。", "PreQuoteService_8", SYSTEM_TYPE));
        }
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingleFromCache(preQuoteId, "aiqa_prequote");
        if (dynObj == null) {
            throw new KDBizException(ResManager.loadKDString("抱歉,预报价单不存在。", "PreQuoteService_6", SYSTEM_TYPE));
        }
        DynamicObjectCollection dynColls = dynObj.getDynamicObjectCollection("entryentity");
        if (dynColls == null || dynColls.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("抱歉,预报价单中未添加任何物料。", "PreQuoteService_11", SYSTEM_TYPE));
        }
        // 处理无货或无价格的物料，并返回需要采购的产品数据
        List<Purchase> purchases = dealPurchase(dynColls, false);
        // Saving after dealPurchase persists the yxdc flags it set, which hides these rows from
        // the query methods afterwards.
        SaveServiceHelper.save(new DynamicObject[] {dynObj}); // 处理后保存预报价单
        if (purchases.isEmpty()) {
            String msgText = ResManager.loadKDString("没有需要采购的物料。", "PreQuoteService_18", SYSTEM_TYPE);
            pushPurchaseInfo(conversationId, "text", msgText, "TEXT");
            return;
        }
        // This table gets a notify-procurement button whose operate type is NOTIFYPROCUREMENT.
        Object pushContent = getPurchasePushContent(purchases, "NOTIFYPROCUREMENT");
        pushPurchaseInfo(conversationId, "customer-table", pushContent, "TABLE");
    }

    /**
     * 查询无 产品Id 的行。
     * @param conversationId
     * @param dynColls
     * @return
     */
    public void queryNoMaterialId(Long conversationId, DynamicObjectCollection dynColls) {
        // Works only on the rows it is given and saves nothing: the yxdc flags dealPurchase sets
        // on rows without a material stay in memory unless the caller saves their bill.
        if (dynColls == null || dynColls.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("抱歉,预报价单中未添加任何物料。", "PreQuoteService_11", SYSTEM_TYPE));
        }
        // 处理无物料id的行，并返回需要采购的产品数据
        List<Purchase> purchases = dealPurchase(dynColls, true);
        if (purchases.isEmpty()) {
            String msgText = ResManager.loadKDString("没有需要采购的物料。", "PreQuoteService_18", SYSTEM_TYPE);
            pushPurchaseInfo(conversationId, "text", msgText, "TEXT");
            return;
        }
        // An empty operate type leaves the table without a button.
        Object pushContent = getPurchasePushContent(purchases, ""); // 获取即将推送的内容
        pushPurchaseInfo(conversationId, "customer-table", pushContent, "TABLE");
    }

    /**
     * 添加预报价单-物料名称
     *
     * @param conversationId
     * @param preQuoteId
     * @param materialName
     * @return
     */
    public void addPreQuoteMaterialName(Long conversationId, Long preQuoteId, String materialName) {
        if (preQuoteId == null) {
            logger.info("查询预报价单失败，预报价单id为空。");
            throw new KDBizException(ResManager.loadKDString("抱歉,预报价单id为空。", "PreQuoteService_8", SYSTEM_TYPE));
        }
        if (StringUtils.isEmpty(materialName)) {
            logger.info("添加预报价单-物料名称失败，物料名称为空，materialName:{}", materialName);
            throw new KDBizException(ResManager.loadKDString("抱歉,请输入物料名称。", "PreQuoteService_12", SYSTEM_TYPE));
        }
        DynamicObject preQuoteObj = BusinessDataServiceHelper.loadSingleFromCache(preQuoteId, "aiqa_prequote");
        if (preQuoteObj == null) {
            throw new KDBizException(ResManager.loadKDString("抱歉,预报价单不存在。", "PreQuoteService_6", SYSTEM_TYPE));
        }
        DynamicObjectCollection materialColls = preQuoteObj.getDynamicObjectCollection("entryentity");
        DynamicObjectType entryType = materialColls.getDynamicObjectType();
        // The new row has only a name and the next seq, so its material id resolves to 0. The
        // pushed table lists it alone, at seq 1, with the new-product intent.
        DynamicObject material = new DynamicObject(entryType);
        material.set("materialname", materialName);
        material.set("seq", materialColls == null ? 1 : materialColls.size() + 1);
        materialColls.add(material);
        preQuoteObj.set("entryentity", materialColls);
        SaveServiceHelper.save(new DynamicObject[] {preQuoteObj});
        logger.info("保存预报价单-物料名称完毕，开始组装推送数据----");
        List<Purchase> purchases = new ArrayList<>(1);
        Purchase purchase = new Purchase();
        purchase.setPurchaseIntent(PurchaseIntentEnum.NEW_PRODUCT_LAUNCH.getDescription());
        purchase.setMaterialName(materialName);
        purchase.setSeq(1);
        purchases.add(purchase);
        Object pushContent = getPurchasePushContent(purchases, "NOTIFYPROCUREMENT"); // 获取已生成需求的推送产品
        pushPurchaseInfo(conversationId, "customer-table", pushContent, "TABLE");
        logger.info("添加预报价单-物料名称结束----,推送信息为： {}", JsonUtils.serializeObject(purchases));
    }

    /**
     * 处理采购数据
     * @param dynColls 表格数据
     * @param onlyNewProduct 是否只处理新产品
     * @return
     */
    private List<Purchase> dealPurchase(DynamicObjectCollection dynColls, boolean onlyNewProduct) {
        // Picks the rows that need purchasing, sets yxdc=true on each and returns one Purchase per
        // picked row. With onlyNewProduct set, only rows without a material object are picked.
        if (dynColls== null || dynColls.isEmpty()) {
            return new ArrayList<>();
        }
        List<Purchase> purchases =  new ArrayList<>(dynColls.size());
        for (DynamicObject dynObject : dynColls) {
            DynamicObject materialObj = dynObject.getDynamicObject("materialid");
            BigDecimal unitPrice = dynObject.getBigDecimal("unitprice");
            // stock is fixed at 1 here. Outside the new-product mode, a row is therefore picked
            // only when its unit price is zero. It then gets the new-product intent if it has no
            // material, or the price-maintenance intent if it has one.
            Integer stock = 1;
            String purchaseIntent = ""; //采购意向
            if (onlyNewProduct) { // 只处理新产品
                if (materialObj != null) {
                    continue;
                }
                purchaseIntent = PurchaseIntentEnum.NEW_PRODUCT_LAUNCH.getDescription();
                dynObject.set("yxdc", true);
            } else {
                if (BigDecimal.ZERO.compareTo(unitPrice) != 0 && stock > 0) {
                    continue;
                }
                if (materialObj == null) {
                    purchaseIntent = PurchaseIntentEnum.NEW_PRODUCT_LAUNCH.getDescription();
                } else if (BigDecimal.ZERO.compareTo(unitPrice) == 0 && stock <= 0) {
                    purchaseIntent = PurchaseIntentEnum.NO_PRICE_AND_STOCK_OUT.getDescription();
                } else if (BigDecimal.ZERO.compareTo(unitPrice) == 0 && stock > 0) {
                    purchaseIntent = PurchaseIntentEnum.PRICE_MAINTENANCE.getDescription();
                } else {
                    purchaseIntent = PurchaseIntentEnum.STOCK_OUT_PROCUREMENT.getDescription();
                }
                dynObject.set("yxdc", true);
            }
            Purchase purchase = new Purchase();
            purchase.setPurchaseIntent(purchaseIntent);
            purchase.setMaterialName(dynObject.getString("materialname"));
            purchases.add(purchase);
        }
        // 此处先Set序号，因为只取需要采购的数据
        if (!purchases.isEmpty()) {
            // Sequence numbers are assigned after filtering, so picked rows count 1 to n without
            // gaps. For example, picking rows 2 and 5 of 5 numbers them 1 and 2.
            for (int i = 0; i < purchases.size() ; i++) {
                purchases.get(i).setSeq(i + 1);
            }
        }
        return purchases;
    }

    /**
     * Builds the customer-table payload: the purchases under data, the title 采购单, and three
     * columns whose codes name the Purchase properties seq, purchaseIntent and materialName.
     */
    private Object getPurchasePushContent(List<Purchase> purchases, String operateType) {
        List<Map<String,String>> columnInfos = new ArrayList<>(3);

        Map<String,String> seqInfo = new HashMap<>(2);
        seqInfo.put("code", "seq");
        seqInfo.put("name", "编码");
        columnInfos.add(seqInfo);

        Map<String,String> intentInfo = new HashMap<>(2);
        intentInfo.put("code", "purchaseIntent");
        intentInfo.put("name", "采购意向");
        columnInfos.add(intentInfo);

        Map<String,String> descriptionInfo =  new HashMap<>(2);
        descriptionInfo.put("code", "materialName");
        descriptionInfo.put("name", "描述");
        columnInfos.add(descriptionInfo);

        Map<String, Object> msgMap = new HashMap<>(4);
        // 放入表格内的推送内容
        msgMap.put("data", purchases);

        msgMap.put("title", "采购单");

        if(StringUtils.isNotEmpty(operateType)) {
            // The button text and the message it sends are both 通知采购, and operateType is passed
            // through unchanged.
            Map<String,String> btnInfo =  new HashMap<>(3);
            btnInfo.put("btnText", "通知采购");
            btnInfo.put("sendMsg", "通知采购");
            btnInfo.put("operateType", operateType);
            msgMap.put("btnInfo", btnInfo);
        }
        
        msgMap.put("columns", columnInfos);
        return msgMap;
    }

    /**
     * 废弃，query数据然后处理。
     * @param conversationId
     * @param preQuoteId
     */
    @Deprecated
    public void queryNoMaterialIdOrPrice(Long conversationId, Long preQuoteId) {
        // Reads rows with no material or a zero price through queryMaterial, whatever their deal
        // flag, and pushes their names as a table without intent or button.
        DynamicObjectCollection dynColls = queryMaterial(preQuoteId, null, true);
        logger.info("查询预报价单物料数据，conversationId： {} , preQuoteId: {}, result: {}", conversationId, preQuoteId, JsonUtils.serializeObject(dynColls));
        if (dynColls == null || dynColls.isEmpty()) {
            String msgText = ResManager.loadKDString("报价单已确认。", "PreQuoteService_19", SYSTEM_TYPE);
            // pushPurchaseInfo still places its fixed added-to-purchase-list text ahead of this
            // confirmation text.
            pushPurchaseInfo(conversationId, "text", msgText, "TEXT");
            return;
        }
        // 放入表格内的推送内容
        List<Purchase> materials = new ArrayList<>(dynColls.size());
        for (int i = 0; i < dynColls.size() ; i++) {
            DynamicObject dynObject = dynColls.get(i);
            Purchase purchase = new Purchase();
            // Here seq follows the query order of the rows, starting at 1.
            purchase.setSeq(i + 1);
            purchase.setMaterialName(dynObject.getString("materialname"));
            materials.add(purchase);
        }
        // This payload holds only data, without the columns, title or button that
        // getPurchasePushContent adds.
        Map<String, List<Purchase>> msgMap = new HashMap<>(1);
        msgMap.put("data", materials);
        pushPurchaseInfo(conversationId, "customer-table", msgMap, "TABLE");
    }

    /**
     * 推送采购信息
     * @param conversationId
     */
    public void pushPurchaseInfo(Long conversationId, String type, Object content, String messageType) {
        // Always publishes two entries: the fixed added-to-purchase-list text first, then the
        // given content under the given type. The callers here pass TEXT or TABLE as the message
        // type.
        ArrayList<MessageData> returnList = new ArrayList<>(1);
        MessageData messageData = new MessageData();
        List<Msg> msgs = new ArrayList<>(2);

        Msg msgText = new Msg();
        String msgTextContent = ResManager.loadKDString("已帮你添加到采购清单。", "PreQuoteService_20", SYSTEM_TYPE);
        msgText.setContent(msgTextContent);
        msgText.setType("text");
        msgs.add(msgText);

        Msg msgObj = new Msg();
        msgObj.setContent(content); // 数据
        msgObj.setType(type); // type
        msgs.add(msgObj);

        messageData.setMsg(msgs); // message
        messageData.setClarify(false);
        messageData.setMessageType(messageType); // messagetype
        messageData.setConversationId(conversationId.toString()); //会话id
        returnList.add(messageData);
        logger.info("查询预报价单物料数据推送结果： {}", JsonUtils.serializeObject(returnList));
        MessageManager.publish(conversationId, returnList);
    }

    /**
     * 物料查价功能
     *
     * @param conversationId 会话id
     * @param materialStr 查询的物料信息JSON格式
     * @return
     */
    public ArrayList<EditMaterial> queryUnitPrice(Long conversationId, String materialStr) {
        logger.info("queryUnitPrice-conversationId:{}, materialStr:{}", conversationId, materialStr);
        // Requires both a conversation id and a non-empty JSON array of materials.
        if (conversationId == null || StringUtils.isEmpty(materialStr)) {
            logger.info("queryUnitPrice-会话id为空或物料信息为空，conversationId:{}, materialStr:{}", conversationId, materialStr);
            throw new KDBizException(ResManager.loadKDString("抱歉,会话id为空或物料信息为空。", "PreQuoteService_13", SYSTEM_TYPE));
        }
        DynamicObject conversationObj = BusinessDataServiceHelper.loadSingleFromCache(conversationId, "aiqa_conversation");
        if(conversationObj == null) {
            logger.info("queryUnitPrice-会话不存在，conversationId:{}", conversationId);
            throw new KDBizException(ResManager.loadKDString("抱歉,会话不存在。", "PreQuoteService_5", SYSTEM_TYPE));
        }
        // The pre-quote is found through the conversation's prequoteid reference rather than
        // passed in.
        DynamicObject conPreQuoteObj = conversationObj.getDynamicObject("prequoteid");
        if(conPreQuoteObj == null) {
            logger.info("queryUnitPrice-当前会话下预报价单Id不存在，conversationId：{}", conversationId);
            throw new KDBizException(ResManager.loadKDString("抱歉,当前会话下预报价单Id不存在。", "PreQuoteService_6", SYSTEM_TYPE));
        }
        Long preQuoteId = conPreQuoteObj.getLong("id");
        logger.info("queryUnitPrice-preQuoteId:{}", preQuoteId);
        DynamicObject preQuoteObj = BusinessDataServiceHelper.loadSingleFromCache(preQuoteId, "aiqa_prequote");
        List<EditMaterial> materials = JsonUtils.deserializeObject(materialStr, new TypeReference<List<EditMaterial>>() {});
        DynamicObjectType entryType = preQuoteObj.getDynamicObjectCollection("entryentity").getDynamicObjectType();
        DynamicObjectCollection newMaterialColls = new DynamicObjectCollection();

        // Every material has to carry a numeric id; a null or non-numeric one throws before any
        // query runs.
        List<Long> materialIds = materials.stream().map(item -> Long.parseLong(item.getMaterialId())).collect(Collectors.toList());
        QFilter qFilter = new QFilter("material", "in", materialIds);
        // Loads the price and material id of goods-info records for these materials. With several
        // records per material, the last one read sets the map entry.
        DynamicObject[] goodsinfos = BusinessDataServiceHelper.load("aiqa_goodsinfo", "price , material.id", new QFilter[] {qFilter});
        Map<String, BigDecimal> materialPriceMap = new HashMap<>(16);
        for (DynamicObject goods : goodsinfos ) {
            long materialId = goods.getLong("material.id");
            BigDecimal price = goods.getBigDecimal("price");
            materialPriceMap.put(String.valueOf(materialId), price);
        }

        for (EditMaterial material : materials) {
            
            // Only materials whose incoming unit price is zero are re-priced. For example, inputs
            // priced 0 and 7.5 put just the first into the temporary rows.
            if(BigDecimal.ZERO.compareTo(new BigDecimal(material.getUnitPrice())) != 0)  continue;

            // Each temporary row starts with the goods-info price, or null when the material has
            // none, before MaterialService quotes the bill.
            DynamicObject materialDyn = new DynamicObject(entryType);           
            materialDyn.set("materialid", material.getMaterialId());
            materialDyn.set("materialname", material.getMaterialName());
            materialDyn.set("qty", material.getQty());
            materialDyn.set("brand", material.getBrand());
            materialDyn.set("specification", material.getSpecification());
            materialDyn.set("unitname", material.getUnitName());
            materialDyn.set("unicode", material.getUniCode());
            materialDyn.set("unitprice", materialPriceMap.get(material.getMaterialId()));
            newMaterialColls.add(materialDyn);
        }
        
        // The bill's entry collection is replaced in memory by these temporary rows, so the quote
        // works on them only; this method makes no save call.
        preQuoteObj.set("entryentity", newMaterialColls);
        // 后台引擎进行报价
        MaterialService materialService = new MaterialService();
        materialService.quote(preQuoteObj);

        logger.info("queryUnitPrice-查价完毕，开始解析---");
        ArrayList<EditMaterial> materialRsps = new ArrayList<EditMaterial>(materials.size());
        Map<Long, Long> stockMaterialIdMap = getStockByMaterialId(materialIds);
        for (EditMaterial material : materials) {
            // Each input is matched to the temporary rows by id text. A matched input takes the
            // quoted price (0.0 when there is none), the ¥ sign and the stock; an unmatched one is
            // returned as it came.
            for(DynamicObject materialDyn: newMaterialColls){
                String dynMaterialId = materialDyn.getString("materialid");
                if(material.getMaterialId().equals(dynMaterialId)) {
                    BigDecimal unitPrice = materialDyn.getBigDecimal("unitprice");
                    material.setUnitPrice(unitPrice == null ? 0.0 : unitPrice.doubleValue());
                    material.setCurrencySign(CURRENCY_SIGN);
                    material.setCurrentSignPosition(CURRENCY_SIGN_POSITION);
                    Long stock = stockMaterialIdMap.get(Long.parseLong(material.getMaterialId()));
                    if (stock != null) {
                        material.setStock(stock.intValue());
                    }
                    stockMaterialIdMap.get(Long.parseLong(material.getMaterialId()));
                }
            }
            materialRsps.add(material);
        }
        // QuoteUtils.doQuote runs on the bill while it still holds the temporary rows.
        QuoteUtils.doQuote(new DynamicObject[] {preQuoteObj});
        logger.info("queryUnitPrice-查价完毕---");
        return materialRsps;
    }

    /**
     * 确认预报价单
     *
     * @param conversationId
     * @return
     */
    public void confirmPreQuote(Long conversationId) {
        if (conversationId == null) {
            logger.info("confirmPreQuote-conversationId不存在");
            throw new KDBizException(ResManager.loadKDString("抱歉,会话id不存在。", "PreQuoteService_5", SYSTEM_TYPE));
        }
        DynamicObject conversationObj = BusinessDataServiceHelper.loadSingleFromCache(conversationId, "aiqa_conversation");
        if (conversationObj == null) {
            logger.info("confirmPreQuote-会话不存在，conversationId:{}", conversationId);
            throw new KDBizException(ResManager.loadKDString("抱歉,会话不存在。", "PreQuoteService_5", SYSTEM_TYPE));
        }
        DynamicObject conPreQuoteObj = conversationObj.getDynamicObject("prequoteid");
        if (conPreQuoteObj == null) {
            logger.info("confirmPreQuote-当前会话下预报价单Id不存在，conversationId：{}", conversationId);
            throw new KDBizException(ResManager.loadKDString("抱歉,当前会话下预报价单Id不存在", "PreQuoteService_6", SYSTEM_TYPE));
        }
        // Every PREQUOTE- occurrence is removed from the displayed number; for example,
        // PREQUOTE-000123 becomes 000123.
        String preQuoteBillNo = conPreQuoteObj.getString("billno");
        preQuoteBillNo = preQuoteBillNo.replace("PREQUOTE-", "");
        // Recomputes amounts, saves and pushes the confirmation card through
        // queryPreQuoteForMessage, using the bill id that DynamicObjectUtil reads from the
        // conversation's prequoteid field.
        queryPreQuoteForMessage(conversationObj.getLong("id"), DynamicObjectUtil.getDynamicObjectLPkValue(conversationObj, "prequoteid"),
             String.format(ResManager.loadKDString("您的报价单(%s)已经生成，可以前往报价列表查看，当前会话已结束。",
                 "PreQuoteService_21", SYSTEM_TYPE), preQuoteBillNo));
    }

    /**
     * Publishes a single text entry as a TEXT message to the conversation.
     */
    private void pushText(Long conversationId, String contentText) {
        ArrayList<MessageData> returnList = new ArrayList<>(1);
        MessageData messageData = new MessageData();
        List<Msg> msgs = new ArrayList<>(1);
        
        Msg msgText = new Msg();
        msgText.setContent(contentText);
        msgText.setType("text");
        msgs.add(msgText);

        messageData.setMsg(msgs);
        messageData.setClarify(false);
        messageData.setMessageType("TEXT");
        messageData.setConversationId(conversationId.toString());
        returnList.add(messageData);
        logger.info("文本数据推送结果： {}", JsonUtils.serializeObject(returnList));
        MessageManager.publish(conversationId, returnList);
    }

    /**
     * 直接报价：移出报价单中无价格或无货的产品，推送其余产品
     *
     * @param conversationId
     * @param preQuoteId
     * @return
     */
    public void directQuote(Long conversationId, Long preQuoteId) {
        if (preQuoteId == null) {
            logger.info("查询预报价单失败，预报价单id为空。");
            throw new KDBizException(ResManager.loadKDString("抱歉,预报价单id为空。", "PreQuoteService_8", SYSTEM_TYPE));
        }
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingleFromCache(preQuoteId, "aiqa_prequote");
        if (dynObj == null) {
            throw new KDBizException(ResManager.loadKDString("抱歉,预报价单不存在。", "PreQuoteService_6", SYSTEM_TYPE));
        }
        DynamicObjectCollection materialColls = dynObj.getDynamicObjectCollection("entryentity");
        if (materialColls == null || materialColls.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("抱歉,预报价单没有添加任何物料。", "PreQuoteService_11", SYSTEM_TYPE));
        }
        Long customerId = dynObj.getDynamicObject("customerid").getLong("id");
        logger.info("直接报价-开始组装推送数据。");
        List<PreQuoteHeader> headerRsps = new ArrayList<PreQuoteHeader>(2);
        PreQuoteHeader billBaseInfo = getBillBaseInfo(dynObj, CURRENCY_NAME);
        headerRsps.add(billBaseInfo);
        PreQuoteHeader customerInfo = getCustomerInfo(dynObj.getDynamicObject("customerid"));
        headerRsps.add(customerInfo);
        // getQuoteMaterialInfo returns only rows with a non-zero price and positive stock and sets
        // yxdc on all others, which the save below persists.
        List<EditMaterial> materialRsps = getQuoteMaterialInfo(materialColls, customerId);

        // 保存无价或无货行的yxdc标记
        SaveServiceHelper.save(new DynamicObject[]{dynObj});

        // 推送消息
        String topContent = ResManager.loadKDString("已移出报价单“无价格”或“无货”产品，请确认以下产品。", "PreQuoteService_22", SYSTEM_TYPE);
        // The card is pushed even when no row qualifies, then with an empty list under the fixed
        // top text.
        pushQuoteDetail(conversationId, materialRsps, headerRsps, null, topContent);
        logger.info("直接报价,推送信息为： {}", JsonUtils.serializeObject(materialRsps));
    }


    /**
     * 通知采购员
     *
     * @param conversationId
     * @param preQuoteId
     * @return
     */
    public void notifyProcurement(Long conversationId, Long preQuoteId) {
        if (preQuoteId == null) {
            logger.info("查询预报价单失败，预报价单id为空。");
            throw new KDBizException(ResManager.loadKDString("抱歉,预报价单id为空。", "PreQuoteService_8", SYSTEM_TYPE));
        }
        // Both ids are required here, unlike directQuote, which checks only the bill id.
        if (conversationId == null) {
            logger.info("conversationId不存在");
            throw new KDBizException(ResManager.loadKDString("抱歉,会话id不存在。", "PreQuoteService_5", SYSTEM_TYPE));
        }
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingleFromCache(preQuoteId, "aiqa_prequote");
        if (dynObj == null) {
            throw new KDBizException(ResManager.loadKDString("抱歉,预报价单不存在。", "PreQuoteService_6", SYSTEM_TYPE));
        }
        DynamicObjectCollection materialColls = dynObj.getDynamicObjectCollection("entryentity");
        if (materialColls == null || materialColls.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("抱歉,预报价单没有添加任何物料。", "PreQuoteService_11", SYSTEM_TYPE));
        }
        Long customerId = dynObj.getDynamicObject("customerid").getLong("id");
        logger.info("直接报价-开始组装推送数据。");
        List<PreQuoteHeader> headerRsps = new ArrayList<PreQuoteHeader>(2);
        PreQuoteHeader billBaseInfo = getBillBaseInfo(dynObj, CURRENCY_NAME);
        headerRsps.add(billBaseInfo);
        PreQuoteHeader customerInfo = getCustomerInfo(dynObj.getDynamicObject("customerid"));
        headerRsps.add(customerInfo);
        // Same row selection as directQuote, but this method saves nothing, so the yxdc flags set
        // on the rows stay in memory.
        List<EditMaterial> materialRsps = getQuoteMaterialInfo(materialColls, customerId);
       
        // When no row qualifies, a plain text message replaces the card.
        if(materialRsps.isEmpty()) {
            String contentText = ResManager.loadKDString("您的需求已通知采购员。", "PreQuoteService_23", SYSTEM_TYPE);
            pushText(conversationId, contentText);
            return;
        }

        // 推送消息
        String topContent = ResManager.loadKDString("已移出报价单“无价格”或“无货”产品，并通知采购员，请确认以下产品。", "PreQuoteService_24", SYSTEM_TYPE);
        pushQuoteDetail(conversationId, materialRsps, headerRsps, null, topContent);
        logger.info("直接报价,推送信息为： {}", JsonUtils.serializeObject(materialRsps));
    }

    /**
     * Reads one property of a referenced object for the Excel export. It returns null when the row
     * or the reference is missing, plain digits for a BigDecimal (1E+3 becomes 1000), and
     * otherwise the getString value.
     */
    private static String getFieldDynamicObjectProperty(DynamicObject dynObj, String fieldDynamicObjectName, String fieldDynamicObjectPropertyName) {
        if (dynObj == null || dynObj.getDynamicObject(fieldDynamicObjectName) == null) return null;

        Object fieldDynObjectProperty = dynObj.getDynamicObject(fieldDynamicObjectName).get(fieldDynamicObjectPropertyName);
        if (fieldDynObjectProperty instanceof BigDecimal) {
            return ((BigDecimal) fieldDynObjectProperty).toPlainString();
        } else {
            return dynObj.getDynamicObject(fieldDynamicObjectName).getString(fieldDynamicObjectPropertyName);
        }
    }

    /**
     * 生成pre quote对象的excel和图片附件
     *
     */
    private void generatePreQuoteExcelAndImage(DynamicObject preQuote) {
        // Requires 1 to 3000 entry rows. The workbook is built from preQuote2ExcelRows, written to
        // bytes and uploaded; sheet 0 is then rendered to PNG and uploaded. Each file is bound to
        // the bill's attachmentpanel under getAttachmentName's name.
        DynamicObjectCollection entryentity = preQuote.getDynamicObjectCollection("entryentity");
        if (entryentity.isEmpty()) {
            throw new KDBizException("物料行数为空");
        }
        if(entryentity.size() > 3000){
            throw new KDBizException("物料行数已超过限制");
        }
        List<List<String>> excelRows = preQuote2ExcelRows(preQuote);
        String excelName= getAttachmentName(preQuote, "excel");
        String imageName = getAttachmentName(preQuote, "image");
        Long id = preQuote.getLong("id");
        // try-with-resources closes the streams and the workbook even on failure; each IOException
        // becomes a KDException with error code -1.
        try (Workbook wb = ExcelUtil.createWorkbook(excelRows)){
            // 生成png和excel, 并上传附件，绑定单据
            try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                wb.write(out);
                byte[] byteArray = out.toByteArray();
                try (InputStream byteStream = new ByteArrayInputStream(byteArray)) {
                    String path = UploadUtil.upload(excelName, byteStream);
                    UploadUtil.bindAttachment("aiqa_prequote", String.valueOf(id), path, "attachmentpanel", null);
                } catch (IOException e) {
                    logger.error("PreQutoService.generateAndSavePreQuoteExcel error:{}", e.getMessage(), e);
                    throw new KDException(new ErrorCode("-1", ResManager.loadKDString("生成文件时出现了意外的错误", "PreQuoteService_26", SYSTEM_TYPE)));
                }
                // The PNG is rendered only after the Excel upload and binding have succeeded, so a
                // failure in this step leaves the Excel attachment bound.
                byte[] bytes = ExcelUtil.convertSheetToPng(wb, 0);
                try (InputStream byteStream = new ByteArrayInputStream(bytes)) {
                    String path = UploadUtil.upload(imageName, byteStream);
                    UploadUtil.bindAttachment("aiqa_prequote", String.valueOf(id), path, "attachmentpanel", null);
                } catch (IOException e) {
                    logger.error("PreQutoService.generateAndSavePreQuoteExcel error:{}", e.getMessage(), e);
                    throw new KDException(new ErrorCode("-1", ResManager.loadKDString("生成文件时出现了意外的错误", "PreQuoteService_26", SYSTEM_TYPE)));
                }
            }
        } catch (IOException e) {
            throw new KDException(new ErrorCode("-1", ResManager.loadKDString("生成文件时出现了意外的错误", "PreQuoteService_26", SYSTEM_TYPE)));
        }
    }

    /**
     * Returns fileName and byte for the requested excel or image attachment of the conversation's
     * bill, generating both files once when the named attachment is not bound yet.
     */
    public Map<String, Object> getPreQuoteAttachment(Long conversationId, String type) {
        DynamicObject conversationObj = BusinessDataServiceHelper.loadSingleFromCache(conversationId, "aiqa_conversation");
        if (conversationObj == null) {
            logger.info("PreQuoteService.getPreQuoteAttachment-会话不存在，conversationId:{}", conversationId);
            throw new KDBizException(ResManager.loadKDString("抱歉,会话不存在。", "PreQuoteService_5", SYSTEM_TYPE));
        }
        DynamicObject conPreQuoteObj = conversationObj.getDynamicObject("prequoteid");
        if (conPreQuoteObj == null) {
            logger.info("PreQuoteService.getPreQuoteAttachment-当前会话下预报价单Id不存在，conversationId：{}", conversationId);
            throw new KDBizException(ResManager.loadKDString("抱歉,当前会话下预报价单Id不存在", "PreQuoteService_6", SYSTEM_TYPE));
        }
        String billno = conPreQuoteObj.getString("billno");
        // type is checked without regard to case, and any other value is rejected before the bill
        // is loaded.
        if (!("excel".equalsIgnoreCase(type)
                || "image".equalsIgnoreCase(type))) {
            logger.info("PreQuoteService.getPreQuoteAttachment, billno:{}, type:{} is error ", billno, type);
            throw new KDBizException("附件类型错误");
        }
        QFilter qFilter = new QFilter("billno", "=", billno);
        // The bill is reloaded by its number with loadSingle, not from the cache.
        DynamicObject preQuote = BusinessDataServiceHelper.loadSingle("aiqa_prequote", new QFilter[] { qFilter });
        if (preQuote == null || StringUtil.isBlank(preQuote.getString("billno"))) {
            logger.error("PreQuoteService.getPreQuoteAttachment not find for billno:{}", billno);
            throw new KDBizException("单据不存在");
        }

        Map<String, Object> map = new HashMap<>();
        // The lookup relies on the exact name, which depends on the current customer name and the
        // creation date; after a customer rename the name differs and the files are generated
        // again.
        String attachmentName= getAttachmentName(preQuote, type);
        List<Map<String, Object>> atts =AttachmentServiceHelper.getAttachments("aiqa_prequote", preQuote.getPkValue(), "attachmentpanel");
        String fileUrl = null;
        for (Map<String, Object> att : atts) {
            if (attachmentName.equals(att.get("name"))) {
                fileUrl = (String)att.get("relativeUrl");
                break;
            }
        }
        map.put("fileName", attachmentName);
        if (fileUrl != null) {
            try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
                FileServiceFactory.getAttachmentFileService().download(fileUrl, byteStream, null);
                map.put("byte", byteStream.toByteArray());
                return map;
            } catch (Exception e) {
                logger.error("PreQuoteService.getPreQuoteAttachment billno:{}, type:{},download byte from attachmentFileService error :{}",
                    billno, type,e.toString());
                throw new KDBizException("下载文件失败");
            }
        }
        // Reached only when the attachment is absent. Generation creates both files, so a later
        // call for the other type finds its file without regenerating.
        try {
            logger.info("PreQuoteService.getPreQuoteAttachment billno:{}, type:{}, generatePreQuoteExcelAndImage", billno, type);
            generatePreQuoteExcelAndImage(preQuote);
        } catch (Exception e) {
            logger.error("PreQuoteService.getPreQuoteAttachment billno:{}, type:{}, generatePreQuoteExcelAndImage error :{}", billno, type,e.toString());
            throw new KDBizException("生成文件失败");
        }

        // One more lookup after generation; if the name is still not found, the request fails.
        atts =AttachmentServiceHelper.getAttachments("aiqa_prequote", preQuote.getPkValue(), "attachmentpanel");
        fileUrl = null;
        for (Map<String, Object> att : atts) {
            if (attachmentName.equals(att.get("name"))) {
                fileUrl = (String)att.get("relativeUrl");
                break;
            }
        }
        if (fileUrl != null) {
            try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
                FileServiceFactory.getAttachmentFileService().download(fileUrl, byteStream, null);
                map.put("byte", byteStream.toByteArray());
                return map;
            } catch (Exception e) {
                logger.error("PreQuoteService.getPreQuoteAttachment preQuoteId:{}, type:{}, error :{}", billno, type,e.toString());
                throw new KDBizException("下载文件失败");
            }
        }
        logger.info("PreQuoteService.getPreQuoteAttachment preQuoteId:{}, type:{} return null", billno, type);
        throw new KDBizException("下载文件失败");
    }
    
    private static String getAttachmentName(DynamicObject preQuote, String type) {
        // 取出当前的客户名字和创建时间
        DynamicObject customer = preQuote.getDynamicObject("customerid");
        // Without a customer no file name can be formed, and the call fails.
        if (customer == null) {
            throw new KDBizException("预报价单上未找到客户信息");
        }
        String customerName = customer.getString("name");
        Date date = preQuote.getDate("createtime");
        String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(date);
        String suffix;
        if ("excel".equalsIgnoreCase(type)) {
            suffix = "xlsx";
        } else {
            suffix = "png";
        }
        // Produces "<customer name>_<yyyy-MM-dd>报价单.xlsx" for "excel" (in any case, as checked by the caller) and .png for "image".
        return String.format("%s_%s报价单.%s", customerName, dateStr, suffix);
    }

    /**
     * flatten a map <String, String>
     */
    private static List<String> flattenMap(Map<String, String> map) {
        // Emits key and value alternately in the map's iteration order; for example, a
        // LinkedHashMap of a=1 then b=2 gives [a, 1, b, 2].
        return map.entrySet().stream()
        .flatMap(entry -> Stream.of(entry.getKey(), entry.getValue()))
        .collect(Collectors.toList());
    }

    /**
     * 将preQuote 对象转换成List<List<String>> 转换成excel所需的rows.
     * 引用类型字段取其name等属性。
     */
    private static List<List<String>> preQuote2ExcelRows(DynamicObject preQuote) {
        // Row layout: three label/value rows (base, financial and audit info), one empty row, a
        // 12-column header, then one row per entry, in collection order, with cells in the
        // header's order.
        Map<String, String> baseInfo = new LinkedHashMap<>();
        baseInfo.put("销售组织", getFieldDynamicObjectProperty(preQuote, "org", "name"));
        baseInfo.put("单据编号", preQuote.getString("billno"));
        // The raw status code goes into the sheet here, not the BillStatusEnum text used in
        // getBillBaseInfo.
        baseInfo.put("单据状态", preQuote.getString("billstatus"));
        baseInfo.put("客户名称", getFieldDynamicObjectProperty(preQuote, "customerid", "name"));
        baseInfo.put("结算币别", getFieldDynamicObjectProperty(preQuote, "settlecurrency", "name"));

        Map<String, String> financialInfo = new LinkedHashMap<>();
        financialInfo.put("本位币", getFieldDynamicObjectProperty(preQuote, "currency", "name"));
        financialInfo.put("汇率表", getFieldDynamicObjectProperty(preQuote, "exratetable", "name"));
        financialInfo.put("汇率日期", preQuote.getString("exratedate"));
        financialInfo.put("换算方式", preQuote.getString("exchangetype"));
        financialInfo.put("汇率", preQuote.getString("exchangerate"));

        Map<String, String> billInfo = new LinkedHashMap<>();
        billInfo.put("创建人", getFieldDynamicObjectProperty(preQuote, "creator", "name"));
        billInfo.put("创建时间", preQuote.getString("createtime"));
        billInfo.put("修改人", getFieldDynamicObjectProperty(preQuote, "modifier", "name"));
        billInfo.put("修改时间", preQuote.getString("modifytime"));
        billInfo.put("审核人", getFieldDynamicObjectProperty(preQuote, "auditor", "name"));
        billInfo.put("审核时间", preQuote.getString("auditdate"));

        DynamicObjectCollection entryentity = preQuote.getDynamicObjectCollection("entryentity");

        List<List<String>> excelRows = new ArrayList<>(entryentity.size() + 3);
        excelRows.add(flattenMap(baseInfo));
        excelRows.add(flattenMap(financialInfo));
        excelRows.add(flattenMap(billInfo));
        excelRows.add(Collections.emptyList());
        excelRows.add(Arrays.asList("物料", "物料名称", "规格型号", "品牌", "品类", "国际码", "单位", "数量", "库存", "库存更新时间", "单价", "金额"));

        // 将物料分录的数据转换为行
        for (DynamicObject entityObject : entryentity) {
            List<String> row = new ArrayList<>();
            row.add(getFieldDynamicObjectProperty(entityObject, "materialid", "name"));
            row.add(entityObject.getString("materialname"));
            row.add(entityObject.getString("specification"));
            row.add(entityObject.getString("brand"));
            row.add(entityObject.getString("category"));
            row.add(entityObject.getString("unicode"));
            row.add(entityObject.getString("unitname"));
            // Numeric cells use toPlainString, so 1E+2 prints as 100; qty, stock, unitprice and
            // amount have to be non-null on every entry.
            row.add(entityObject.getBigDecimal("qty").toPlainString());
            row.add(entityObject.getBigDecimal("stock").toPlainString());
            row.add(entityObject.getString("stockupdatetime"));
            row.add(entityObject.getBigDecimal("unitprice").toPlainString());
            row.add(entityObject.getBigDecimal("amount").toPlainString());
            excelRows.add(row);
        }
        return excelRows;
    }

    /**
     * 通话中，物料明细查询
     */
    private List<EditMaterial> getQuoteMaterialInfo(DynamicObjectCollection materialColls, Long customerId) {
        // 获取物料图片和物料价格。
        Map<Long, String> pictureUrlMap = getBatchMaterialUrlById(materialColls);
        logger.info("处理报价物料明细-报价单图片链接： {}", JsonUtils.serializeObject(pictureUrlMap));

        List<String> ignoreFields = Arrays.asList("materialId", "unitName", "number", "uniCode",
                "currencySign", "currentSignPosition",  "stock", "picture","latestAvgPrice",
                "upStatus","upPrice","lastOrderPrice" , "description"); // 设置忽略字段
        List<EditMaterial> materialRsps = new ArrayList<>(materialColls.size());
        // Row ids, with 0 for rows without a material, feed one stock lookup.
        List<Long> materialIds= materialColls.stream().map(dynamicObj -> {
            Object rawValue = dynamicObj.get("materialid");
            return getMaterialLongId(rawValue);
        }).collect(Collectors.toList());
        Map<Long, Long> stockByMaterialId = getStockByMaterialId(materialIds);

        for (DynamicObject material : materialColls) {
            Object rawMaterial = material.get("materialid");
            Long materialId = getMaterialLongId(rawMaterial);
            String pictureUrl
                    = pictureUrlMap.get(materialId) != null ? CSRFUtils.appendCsrfToken(UrlService.getAttachmentPreviewUrl(FileServiceExtFactory.getImageFileServiceExt().getRealPath(pictureUrlMap.get(materialId)))) : null;
            EditMaterial materialRsp = new EditMaterial();
            materialRsp.setPicture(pictureUrl);
            materialRsp.setMaterialId(String.valueOf(materialId));
            materialRsp.setCurrencySign(CURRENCY_SIGN);
            materialRsp.setCurrentSignPosition(CURRENCY_SIGN_POSITION);
            
            // A material missing from the inventory table counts as stock 0 here, unlike
            // queryPreQuote, which leaves the stock unset.
            Long stock = stockByMaterialId.getOrDefault(materialId, 0L);
            materialRsp.setStock(stock.intValue());

            setFieldValues(materialRsp, material, null, ignoreFields);

            // 利用material上面的description字段来存放产品的描述
            // A name-only row (no material) has no description; it is flagged below like a row without price.
            materialRsp.setDescription(rawMaterial instanceof DynamicObject ? ((DynamicObject) rawMaterial).getString("description") : null);

            BigDecimal unitPrice = material.getBigDecimal("unitprice");
            BigDecimal latestAvgPrice = avgPriceOfCustomerMaterialsService.getCustomerMaterialLatestAvgPrice(customerId, materialId);
            setPriceInfo(materialRsp, unitPrice, latestAvgPrice);
            // Only rows with a non-zero price and positive stock are returned. For example, price
            // 5 with stock 0, or price 0 with stock 9, are flagged instead.
            if (BigDecimal.ZERO.compareTo(unitPrice) != 0 && stock > 0) {
                materialRsps.add(materialRsp);
                continue; // 有价有货的产品加入返回列表
            }
            logger.info("PreQuoteService.getQuoteMaterialInfo 无价或者无货yxdc改为true name={}", material.getString("materialname"));
            // This method only ever sets the flag to true and never clears it; the change is kept
            // only once the caller saves the bill.
            material.set("yxdc", true);          
        }
        return materialRsps;
    }

    /**
     * Returns fbaseqty from t_im_inv_realbalance on the scm route, keyed by material id. Ids
     * without a row are absent from the map, and for an id with several rows the last row read
     * wins.
     */
    private Map<Long, Long> getStockByMaterialId(List<Long> materialIds) {
        // 使用ListUtils.partition将List<Long>拆分成长度为1000的列表子集
        List<List<Long>> materialIdsPartitions = ListUtils.partition(materialIds, 1000); 
        Map<Long, Long> stockMap = new HashMap<>(16);
    	for( List<Long> materialIdsPartition : materialIdsPartitions){
            // Ids are joined as plain numbers into the IN list; for example, [1, 2] gives IN (1,
            // 2). An empty id list produces no batches and so no query.
            String inValues = materialIdsPartition.stream()
            .map(String::valueOf)
            .collect(Collectors.joining(", "));

            String selectStockSql = String.format("select fmaterialid , fbaseqty from t_im_inv_realbalance where fmaterialid IN (%s)", inValues);

            try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("scm"), selectStockSql)){
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Long fbaseqty = row.getLong("fbaseqty");
                    Long fmaterialid = row.getLong("fmaterialid");
                    stockMap.put(fmaterialid, fbaseqty);
                }
            } catch (Exception e) {
                // A failing batch is logged and skipped, so its materials have no entry and
                // callers see no stock for them.
                logger.error("PreQutoService.getStockByMaterialId error:{}", e.getMessage(), e);
            }  
    	}
        logger.info("PreQutoService 获取物料库存： {}", JsonUtils.serializeObject(stockMap));
		return stockMap;
    }

    /**
     * 通过反射给物料赋默认值
     *
     * @param target      将要赋值的对象
     * @param useObjectFields
     * @param ignoreFields 需要忽略的字段
     */
    public void setFieldValues(Object target, DynamicObject dynObject, List<String> useObjectFields, List<String> ignoreFields) {
        // Starts the copy at the target's runtime class, so subclass fields are filled before
        // those of each superclass.
        setFieldValuesRecursive(target, target.getClass(), dynObject, useObjectFields, ignoreFields);
    }

    /**
     * For each declared field not in ignoreFields, copies the dynamic-object property of the same
     * name, read according to the field's type, then repeats for each superclass.
     */
    private void setFieldValuesRecursive(Object target, Class<?> clazz, DynamicObject dynObject, List<String> useObjectFields, List<String> ignoreFields) {
        try {
            // 获取当前类中声明的所有字段
            for (Field field : clazz.getDeclaredFields()) {
                field.setAccessible(true);  // 允许访问私有字段
                Object value = null;
                String fieldName = field.getName();
                Class<?> fieldType = field.getType();
                // Ignored fields keep whatever the caller set beforehand.
                if (ignoreFields != null && ignoreFields.contains(fieldName)) {
                    continue;
                }
                if (fieldType == String.class) {
                    value = dynObject.getString(fieldName);
                } else if (fieldType == Long.class || fieldType == long.class) {
                    // 处理字段为物料对象类型的情况
                    if(useObjectFields != null && useObjectFields.contains(fieldName)) {
                        DynamicObject dynObj = dynObject.getDynamicObject(fieldName);
                        value = dynObj == null ? 0L : dynObj.getLong("id");
                    } else {
                        value = dynObject.getLong(fieldName);
                    }
                } else if (fieldType == BigDecimal.class) {
                    value = dynObject.getBigDecimal(fieldName);
                } else if (fieldType == Integer.class) {
                    value = dynObject.getInt(fieldName);
                } else if (fieldType == Double.class) {
                    // Double fields get 0.0 for a null decimal; for example, 12.50 becomes 12.5.
                    BigDecimal curValue = dynObject.getBigDecimal(fieldName);
                    value = curValue == null ? 0d : curValue.doubleValue();
                } 
                // Fields of any other type reach this line with value null and are set to null.
                field.set(target, value);                
            }

            // 递归处理父类的字段
            if (clazz.getSuperclass() != null) {
                setFieldValuesRecursive(target, clazz.getSuperclass(), dynObject, useObjectFields, ignoreFields);
            }
        } catch (IllegalAccessException e) {
            // An IllegalAccessException is printed and swallowed, which leaves the rest of this
            // class and all its superclasses uncopied.
            e.printStackTrace();
        }
    }
}
