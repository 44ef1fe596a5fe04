/*
 * Manages chat conversations stored as "aiqa_conversation" records, each holding its messages as
 * rows of the "entryentity" collection. createConversation and changeCustomer create or reuse a
 * record, tag it with a customer, the current user and a page id, and save it. saveChatRecord
 * appends a message row and links it to the latest earlier row through "parentid"; getMessageList
 * and updateMessage read and rewrite the JSON copy each row keeps. checkParams carries operate
 * type, clarification state, session id and process id from the previous message to the next one.
 * The other methods list conversations and customers for the current user and shape material
 * search results for display.
 */
package kd.di.aiqia.business.conversation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.di.aiqia.business.client.CustomerService;
import kd.di.aiqia.business.material.IMaterialService;
import kd.di.aiqia.business.material.MaterialAbilityServiceImpl;
import kd.di.aiqia.business.material.MaterialService;
import kd.di.aiqia.business.prequote.PreQuoteService;
import kd.di.aiqia.business.rag.RagConfigService;
import kd.di.aiqia.common.entity.PageData;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.entity.customer.Customer;
import kd.di.aiqia.common.entity.material.Material;
import kd.di.aiqia.common.enums.ClarifyAttrTypeEnum;
import kd.di.aiqia.common.exception.AIAPErrorCode;
import kd.di.aiqia.common.utils.ChatUtils;
import kd.di.aiqia.common.utils.ConvertUtil;
import kd.di.aiqia.common.utils.DateUtil;
import kd.di.aiqia.common.utils.DynamicObjectUtil;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class ConversationService {

    /**
     * Each instance builds its own collaborators here, so every new ConversationService also
     * creates new service objects.
     */
    private final Log logger = LogFactory.getLog(ConversationService.class);
    private final RagConfigService ragConfigService = new RagConfigService();
    /**
     * dealReturnList does not use this field; it builds its own local MaterialService.
     */
    private final IMaterialService materialService = new MaterialAbilityServiceImpl();
    private final PreQuoteService preQuoteService = new PreQuoteService();
    private final CustomerService customerService = new CustomerService();
    /**
     * Primary-key property name, shared by map keys and entity lookups below.
     */
    private static final String F_ID = "id";

    /**
     * Returns a map with "conversationId" as a string and "customer" as a Customer. An existing
     * conversation keeps its customer, name and status; only its page id is refreshed before the
     * save.
     */
    public HashMap<String, Object> createConversation(long conversationId, long customerId, String pageId) {
        logger.info("ConversationService.createConversation conversationId={} customerId={}", conversationId, customerId);
        // A customerId of 0 means no customer was chosen, so one is picked from the first page of
        // up to 15 customers matched by an empty keyword.
        if (0L == customerId) {
            PageData<Customer> customerPageData = customerService.queryCustomer("", 1, 15);
            // i is the current millisecond count mod 10, so 0..9. Only the first ten customers can
            // be picked, and any i past the list end falls back to index 0. With 4 customers, i=7
            // picks index 0 and i=2 picks index 2.
            int i = (int) (System.currentTimeMillis() % 10);
            List<Customer> data = customerPageData.getData();
            logger.info("ConversationService.createConversation i={}, data.size()={}", i, data.size());
            if (data.size() == 0) {
                // With no customers at all the id stays 0, and the load below then decides whether
                // a customer is attached.
                customerId = 0L;
            } else {
                Customer pickedCustomer;
                if (i >= data.size()) {
                    logger.info("ConversationService.createConversation customerC=0");
                    pickedCustomer = customerPageData.getData().get(0);
                } else {
                    logger.info("ConversationService.createConversation customerC={}", i);
                    pickedCustomer = customerPageData.getData().get(i);
                }
                customerId = ConvertUtil.toLong(pickedCustomer.getId());
            }
        }
        DynamicObject customer = BusinessDataServiceHelper.loadSingleFromCache(customerId, "bd_customer");
        DynamicObject conversation = BusinessDataServiceHelper.loadSingleFromCache(conversationId, "aiqa_conversation");
        if (null == conversation) {
            conversation = BusinessDataServiceHelper.newDynamicObject("aiqa_conversation");
            // A conversation is created without a customer when the customer lookup returned
            // nothing.
            if (null != customer) {
                String name = customer.getString("name");
                String py = UserOperationUtils.getFullSpellByName(name);
                logger.info("ConversationService.createConversation name={}", name);
                logger.info("ConversationService.createConversation py={}", py);
                conversation.set("customerid", customer);
                // customername holds the spelled-out form of the customer name, not the name
                // itself. getAlphabet later groups customers by its first letter.
                conversation.set("customername", py);
            }
            long currentUserId = UserServiceHelper.getCurrentUserId();
            if (0L != currentUserId) {
                // The creator reference carries only the user id. conversationList and
                // getCurCustomerList filter on it, so a conversation saved without it never shows
                // in either list.
                DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
                user.set(F_ID, currentUserId);
                conversation.set("creator", user);
            }
            logger.info("create conversation1:{}", DateUtil.getUserLocalDateTime());
            logger.info("create conversation2:{}", DateUtil.getUserDate());
            conversation.set("conversationstatus", "A");
            conversation.set("updatetime", DateUtil.currentDateTime());
            // The display name is the formatted current date followed by a fixed suffix.
            conversation.set("name", DateUtil.convert(DateUtil.currentDateTime()) + " 报价单");
            conversation.set("createtime", DateUtil.currentDateTime());
            conversation.set("conversationstatus", "A");
        }
        // This runs for new and existing records alike. The empty session id leaves "cursessionid"
        // unchanged, and an empty pageId leaves "pageid" unchanged.
        updateConversationPageIdAndSessionId(conversation, pageId, "");
        SaveServiceHelper.save(new DynamicObject[]{conversation});
        HashMap<String, Object> returnMap = new HashMap<>(8);
        returnMap.put("conversationId", ConvertUtil.toString(conversation.getLong(F_ID)));
        // When no customer was loaded this returns an empty Customer with null id and name, not
        // null.
        returnMap.put("customer", getCustomerByDynamic(customer));
        logger.info("ConversationService.createConversation returnMap={}", JsonUtils.serializeObject(returnMap));
        return returnMap;
    }

    /**
     * Copies only the primary key, as a string, and the name. A null input gives a blank Customer.
     */
    private Customer getCustomerByDynamic(DynamicObject customer) {
        Customer c = new Customer();
        if (null != customer) {
            c.setId(ConvertUtil.toString(customer.getPkValue()));
            c.setName(customer.getString("name"));
        }
        return c;
    }

    /**
     * The conversation must already exist, or a KDBizException is thrown. After the save the new
     * row id is written back into messageData, so callers can read it as the message id.
     */
    public void saveChatRecord(Long conversationId, MessageData messageData) {
        DynamicObject conversation = BusinessDataServiceHelper.loadSingleFromCache(conversationId, "aiqa_conversation");
        if (conversation == null) {
            throw new KDBizException("conversation is not exist!");
        }
        DynamicObjectCollection entryEntity = conversation.getDynamicObjectCollection("entryentity");
        // The parent is computed before addNew, so the new row never becomes its own parent. The
        // first message of a conversation gets parent 0.
        long lastMessageEntryId = getLastMessageEntryId(conversation);
        DynamicObject message = entryEntity.addNew();
        String returnJson = JsonUtils.serializeObject(messageData);
        logger.info("saveChatRecord 新增消息 内容打印 returnJson= {}", returnJson);
        long entryId = DBServiceHelper.genGlobalLongId();
        message.set("id", entryId);
        message.set("parentid", lastMessageEntryId);
        String content = messageData.getMsgContent();
        // The "message" column keeps at most 220 characters, while "message_tag" stores the full
        // serialized MessageData. A 500-character text keeps its first 220 characters here;
        // getMessageList rebuilds messages from the JSON copy only.
        if (content.length() > 220) {
            content = content.substring(0, 220);
        }
        message.set("message", content);
        message.set("message_tag", returnJson);
        message.set("messagetype", messageData.getMessageType());
        message.set("messagetime", DateUtil.currentDateTime());
        message.set("usertype", messageData.getType());
        message.set("clarify", messageData.getClarify());
        message.set("sessionid", messageData.getSessionId());
        message.set("processid", messageData.getProcessId());
        message.set("clarifytype", messageData.getClarifyType());
        message.set("operatetype", messageData.getOperateType());
        message.set("fileurl", messageData.getFileUrl());
        // Blank or "0" session ids do not replace the conversation's current session. Any other
        // value becomes the id that queryConversationBySessionId searches by.
        if (!StringUtil.isEmpty(messageData.getSessionId()) && !"0".equals(messageData.getSessionId())) {
            conversation.set("cursessionid", messageData.getSessionId());
        }
        SaveServiceHelper.save(new DynamicObject[]{conversation});
        messageData.setMessageId(ConvertUtil.toString(entryId));
    }

    /**
     * compareDate is fixed to the first row's time and never advanced. The result is the last row,
     * in collection order, whose time is not earlier than the first row's. For row times 10, 12,
     * 11 in that order it is the third row. An empty or missing collection yields 0.
     */
    private long getLastMessageEntryId(DynamicObject conversation) {
        DynamicObjectCollection entryEntity = conversation.getDynamicObjectCollection("entryentity");
        long returnId = 0L;
        if (null == entryEntity || entryEntity.size() == 0) {
            return returnId;
        }
        DynamicObject dynamicObject = entryEntity.get(0);
        Date compareDate = dynamicObject.getDate("messagetime");
        for (DynamicObject dynamicObject1 : entryEntity) {
            Date date = dynamicObject1.getDate("messagetime");
            if (date.compareTo(compareDate) >= 0) {
                returnId = dynamicObject1.getLong(F_ID);
            }
        }
        return returnId;
    }

    /**
     * The quotation is handled before the customer, and a single save at the end persists both
     * changes.
     */
    public void checkPreIdAndCustomerId(long customerId, DynamicObject conversation) {
        //检查当前会话中是否有报价单，没有则创建一张。
        updateConversationPreId(conversation, ConvertUtil.toLong(customerId));
        checkCustomerAndUpdate(ConvertUtil.toLong(customerId), conversation);
        saveConversation(conversation);
    }

    /**
     * Asks the language model for a count and reads the "data" field of its JSON reply, treating a
     * missing field as "1". For example, "3" gives 3, "-2" gives 1, and a non-numeric value, a bad
     * reply or any exception also gives 1. The fixed long passed with the content is forwarded as
     * is.
     */
    public int getContentNum(String content) {
        try {
            String data = ChatUtils.queryLLMOnce(content, new HashMap<>(), 2113854674158236672L);
            logger.info("ConversationService.getContentNum data={}", data);
            Map<String, Object> map = JsonUtils.deserializeObject(data, Map.class);
            String num = ConvertUtil.toString(map.getOrDefault("data", "1"));
            int v = Integer.parseInt(num);
            if (v >= 0) {
                return v;
            }
            return 1;
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Maps image-search error codes to user-facing text. Any code not listed gives an empty
     * string.
     */
    public String getImageEnglishMessage(String errorCode) {
        String description = "";
        switch (errorCode) {
            case "20001":
                description = "服务器内部错误。";
                break;
            case "21000":
                description = "输入参数不符合规范,请检查输入参数。";
                break;
            case "21001":
                description = "缺少必须的请求参数，请检查参数是否有遗漏。";
                break;
            case "21002":
                description = "无法连接向量库。";
                break;
            case "21003":
                description = "图像搜索服务存在异常。";
                break;
            case "21004":
                description = "图像格式错误，图像格式仅支持png,jpg,jpeg，请进行转码或更换图片。";
                break;
            case "21005":
                description = "url格式不合法，请检查url格式是否符合相应接口的入参要求。";
                break;
            case "21006":
                description = "共享文件读取失败或下载外部url文件超时,无法获取文件内容。";
                break;
            case "21007":
                description = "文件内容为空，请检查输入参数后重新尝试。";
                break;
            case "21010":
                description = "图片解码失败,请确认参数中是否包含完整图像。";
                break;
            case "21011":
                description = "上传图片大小不符合要求，图片最小边像素要大于20。";
                break;
            case "21012":
                description = "文件base64解码失败，请检查输入参数后重新尝试。";
                break;
            default:
                break;
        }
        return description;
    }

    /**
     * Turns scored search hits into a "list" of candidates scoring at least ragScore, sorted high
     * to low, plus a "value" list holding the single best candidate with its quantity set to qty.
     * "disabled" is always false.
     */
    public Map<String, Object> dealReturnList(List<Map<String, Object>> materialList, int qty, BigDecimal ragScore) {
        List<Map<String, Object>> list = new ArrayList<>(8);
        List<Map<String, Object>> valueList = new ArrayList<>(8);
        Map<String, Object> returnMap = new HashMap<>(8);
        returnMap.put("disabled", false);
        returnMap.put("value", new ArrayList<>());
        Map<Long, BigDecimal> scoreMap = new HashMap<>(8);
        List<Long> materialIdList = new ArrayList<>(8);

        for (Map<String, Object> material : materialList) {
            // Duplicate material ids keep the last score seen, but the id is added to the query
            // list once per occurrence.
            long materialId = ConvertUtil.toLong(material.getOrDefault("materialId", ""));
            BigDecimal score = ConvertUtil.toBigDecimal(material.getOrDefault("score", ""));
            scoreMap.put(materialId, score);
            materialIdList.add(materialId);
        }
        logger.info("ConversationService.dealReturnList materialIdList={}", JsonUtils.serializeObject(materialIdList));
        MaterialService materialService = new MaterialService();
        List<Material> materials = materialService.queryMaterials(materialIdList);
        logger.info("ConversationService.dealReturnList materials={}", JsonUtils.serializeObject(materials));
        BigDecimal curScore = BigDecimal.ZERO;
        Map<String, Object> curMap = new HashMap<>(8);
        // Material details come from the query, so a hit whose material is not returned is
        // dropped. The score is looked up by material id.
        for (Material material : materials) {
            Map<String, Object> map = new HashMap<>(8);
            //系统里的名称
            map.put("materialName", material.getMaterialName());
            map.put("brand", material.getBrand());
            map.put("materialId", material.getId() + "");
            map.put("unitCode", material.getUniCode());
            map.put("picture", material.getUrl());
            map.put("specification", material.getSpecification());
            BigDecimal score = scoreMap.get(material.getId());
            map.put("score", score);
            // Every kept entry starts with qty 0. The best one is chosen with >=, so among equal
            // scores the later material in query order wins. Because curScore starts at zero, a
            // kept entry with a negative score is never chosen as best.
            if (score.compareTo(ragScore) >= 0) {
                list.add(map);
                map.put("qty", 0);
                if (score.compareTo(curScore) >= 0) {
                    curScore = score;
                    curMap = map;
                }
            }
        }
        //根据map中的score 进行排序 从大到小
        if (list.size() > 0) {
            // The comparator falls back to "0" for a missing score. Sorting reorders the list but
            // keeps the same map objects that curMap points to.
            list.sort((o1, o2) -> {
                BigDecimal score1 = ConvertUtil.toBigDecimal(o1.getOrDefault("score", "0"));
                BigDecimal score2 = ConvertUtil.toBigDecimal(o2.getOrDefault("score", "0"));
                return score2.compareTo(score1);
            });
        }

        // curMap is the same map object held in list, so setting qty here also shows qty on that
        // entry in "list". Example: ragScore 0.6 and scores 0.9, 0.5, 0.7 give list [0.9, 0.7];
        // value holds the 0.9 entry, whose qty is qty in both lists.
        if (!curMap.isEmpty()) {
            curMap.put("qty", qty);
            valueList.add(curMap);
        }
        if (list.size() == 0) {
        }
        returnMap.put("list", list);
        returnMap.put("value", valueList);
        return returnMap;
    }
    /**
     * Linear search of the message rows by primary key. Returns null when no row matches.
     */
    private DynamicObject getMessage(DynamicObject conversation, long messageId) {
        DynamicObjectCollection dynamicObjectCollection = conversation.getDynamicObjectCollection("entryentity");
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            long entryId = (long) dynamicObject.getPkValue();
            if (messageId == entryId) {
                return dynamicObject;
            }
        }
        return null;
    }

    /**
     * Only acts when the conversation has no customer yet and a non-zero customerId is given. It
     * then attaches the customer, stores the spelled-out name and moves the status to "B". A
     * conversation that already has a customer keeps it.
     */
    private void checkCustomerAndUpdate(long customerId, DynamicObject conversation) {
        long conCustomerId = DynamicObjectUtil.getDynamicObjectLPkValue(conversation, "customerid");
        logger.info("ConversationService.checkCustomerAndUpdate conCustomerId={}", conCustomerId);
        if ((0L == conCustomerId) && (0L != customerId)) {
            DynamicObject customer = BusinessDataServiceHelper.loadSingleFromCache(customerId, "bd_customer");
            String name = customer.getString("name");
            String py = UserOperationUtils.getFullSpellByName(name);
            logger.info("ConversationService.checkCustomerAndUpdate customerName={}", name);
            logger.info("ConversationService.checkCustomerAndUpdate customerName_PY={}", py);
            DynamicObjectUtil.setDynamicObjectLPkValue(conversation, "customerid", customerId);
            conversation.set("customername", py);
            conversation.set("conversationstatus", "B");
        }
    }

    /**
     * Only mutates the object; callers must save. An empty pageId, or an empty or "0" session id,
     * leaves the stored value as it is.
     */
    public void updateConversationPageIdAndSessionId(DynamicObject conversation, String pageId, String curSessionId) {
        if (!StringUtil.isEmpty(pageId)) {
            String conPageId = conversation.getString("pageid");
            if (!pageId.equals(conPageId)) {
                conversation.set("pageid", pageId);
            }
        }
        if (!StringUtil.isEmpty(curSessionId) && !"0".equals(curSessionId)) {
            String conSessionId = conversation.getString("cursessionid");
            if (!curSessionId.equals(conSessionId)) {
                conversation.set("cursessionid", curSessionId);
            }
        }
    }

    /**
     * Creates a quotation for the customer only when none is linked. A returned id of 0 leaves the
     * link empty, so the next call tries again.
     */
    private void updateConversationPreId(DynamicObject conversation, long customerId) {
        if (0L == DynamicObjectUtil.getDynamicObjectLPkValue(conversation, "prequoteid")) {
            long preId = preQuoteService.addPreQuoteByCustomer(ConvertUtil.toLong(customerId));
            if (0L != preId) {
                DynamicObjectUtil.setDynamicObjectLPkValue(conversation, "prequoteid", preId);
            }
        }
    }

    private void saveConversation(DynamicObject conversation) {
        SaveServiceHelper.save(new DynamicObject[]{conversation});
    }

    /**
     * Builds a one-element list holding a robot text message with the given content, with
     * clarification off and empty session, type and process ids.
     */
    private ArrayList<MessageData> getExceptionReturnMessage(String content) {
        ArrayList<MessageData> returnList = new ArrayList<>(8);
        MessageData messageData = new MessageData();
        messageData.setClarify(false);
        messageData.setSessionId("");
        messageData.setClarifyType("");
        messageData.setProcessId("");
        messageData.setType("robot");
        List<Msg> msgList = new ArrayList<>(8);
        Msg msg1 = new Msg();
        msg1.setContent(content);
        msg1.setType("text");
        msgList.add(msg1);
        messageData.setMsg(msgList);
        returnList.add(messageData);
        return returnList;
    }


    /**
     * Returns the current user's conversations for one customer, newest modification first, with
     * ids as strings and the time formatted as "yyyy-MM-dd HH:mm:ss".
     */
    public ArrayList<Map<String, Object>> conversationList(long customerId, int pageNo, int pageSize) {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        QFilter qFilter = new QFilter("customerid", "=", customerId);
        qFilter.and("creator", "=", currentUserId);
        DynamicObject[] conversationList = BusinessDataServiceHelper.load("aiqa_conversation", "id,name,customername,customerid,creator,creator.name,modifytime", qFilter.toArray(), "modifytime desc");
        ArrayList<Map<String, Object>> messageList = new ArrayList<>(8);
        Map<String, Object> map = new HashMap<>(8);
        for (DynamicObject dynamicObject : conversationList) {
            // A fresh map per row keeps entries from sharing one object.
            map = new HashMap<>(8);
            map.put(F_ID, dynamicObject.getPkValue() + "");
            map.put("name", dynamicObject.getString("name"));
            map.put("modifyTime", DateUtil.convert(dynamicObject.getDate("modifytime"), "yyyy-MM-dd HH:mm:ss"));
            map.put("customerName", dynamicObject.getString("customername"));
            map.put("customerId", ConvertUtil.toString(DynamicObjectUtil.getDynamicObjectLPkValue(dynamicObject, "customerid")));
            map.put("creator", ConvertUtil.toString(DynamicObjectUtil.getDynamicObjectLPkValue(dynamicObject, "creator")));
            messageList.add(map);
        }
        return messageList;
    }

    /**
     * Collects the distinct customers across the current user's conversations and groups them by
     * the first letter of the stored spelled-out name.
     */
    public ArrayList<Map<String, Object>> getCurCustomerList() {
        ArrayList<Map<String, Object>> customerList = new ArrayList<>(8);
        QFilter qFilter = new QFilter("creator", "=", UserServiceHelper.getCurrentUserId());
        long start = System.currentTimeMillis();
        DynamicObject[] conversationList = BusinessDataServiceHelper.load("aiqa_conversation", "id,name,customerid,customerid.id,customerid.name,customername", qFilter.toArray());
        long end = System.currentTimeMillis();
        logger.info("ConversationService.getCurCustomerList load耗时={}", (end - start));
        //存放customerId
        List<Long> repeatList = new ArrayList<>(8);
        for (DynamicObject dynamicObject : conversationList) {
            long customerId = DynamicObjectUtil.getDynamicObjectLPkValue(dynamicObject, "customerid");
            // The first conversation seen for a customer supplies its "customerNamePY".
            // Conversations without a loaded customer are skipped and not recorded as seen.
            if (!repeatList.contains(customerId)) {
                DynamicObject customer = dynamicObject.getDynamicObject("customerid");
                if (null != customer) {
                    Map<String, Object> customerMap = new HashMap<>(8);
                    customerMap.put("id", customer.getPkValue() + "");
                    customerMap.put("customerId", customer.getPkValue() + "");
                    customerMap.put("name", customer.getString("name"));
                    customerMap.put("customerNamePY", dynamicObject.getString("customername"));
                    customerMap.put("items", new ArrayList<>());
                    customerList.add(customerMap);
                    repeatList.add(customerId);
                }
            }
        }
        long start1 = System.currentTimeMillis();
        ArrayList<Map<String, Object>> returnList = getAlphabet(customerList);
        long end1 = System.currentTimeMillis();
        logger.info("ConversationService.getCurCustomerList getAlphabet耗时={}", (end1 - start1));
        return returnList;
    }

    /**
     * Adds each customer to the "groups" list of the alphabet entry whose "title" equals the
     * upper-cased first character of "customerNamePY". An empty name counts as "#". A customer
     * whose first character matches no title is left out of the result.
     */
    private ArrayList<Map<String, Object>> getAlphabet(ArrayList<Map<String, Object>> customerList) {
        //获取按字母分组的列表
        ArrayList<Map<String, Object>> alphabet = StringUtil.getAlphabetList();
        String firstChar;
        for (Map<String, Object> customer : customerList) {
            String customerName = ConvertUtil.toString(customer.getOrDefault("customerNamePY", "#"));
            if (StringUtil.isEmpty(customerName)) {
                customerName = "#";
            }
            firstChar = customerName.substring(0, 1);
            if (!"#".equals(firstChar)) {
                firstChar = firstChar.toUpperCase();
            }
            for (Map<String, Object> objectMap : alphabet) {
                String title = ConvertUtil.toString(objectMap.getOrDefault("title", ""));
                if (title.equals(firstChar)) {
                    ArrayList<Map<String, Object>> groups = (ArrayList<Map<String, Object>>) objectMap.getOrDefault("groups", new ArrayList<>());
                    groups.add(customer);
                    break;
                }
            }
        }
        return alphabet;
    }

    /**
     * Rewrites only the JSON copy of the matching row, not the truncated "message" column. The
     * conversation is saved even when no row matches, and a null conversation does nothing.
     */
    public void updateMessage(MessageData message, DynamicObject conversation, long updateMessageId) {
        if (null != conversation) {
            DynamicObjectCollection messageList = conversation.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : messageList) {
                long entryId = (long) dynamicObject.getPkValue();
                if (updateMessageId == entryId) {
                    dynamicObject.set("message_tag", JsonUtils.serializeObject(message));
                    break;
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{conversation});
        }
    }

    /**
     * Throws when the conversation does not exist. Messages are sorted ascending by their numeric
     * row id, not by "messagetime".
     */
    public ArrayList<MessageData> getMessageList(long conversationId, int pageNo, int pageSize) {
        DynamicObject conversation = BusinessDataServiceHelper.loadSingleFromCache(conversationId, "aiqa_conversation");
        if (null == conversation) {
            throw new KDBizException(AIAPErrorCode.ERROR_NULL_CONVERSATION.getMessage());
        }
        DynamicObjectCollection messageCollection = conversation.getDynamicObjectCollection("entryentity");
        ArrayList<MessageData> messageDataPageList = new ArrayList<>(8);
        for (DynamicObject dynamicObject : messageCollection) {
            messageDataPageList.add(convertMessageDyToMessageData(conversation, dynamicObject));
        }
        messageDataPageList.sort(new Comparator<MessageData>() {
            @Override
            public int compare(MessageData o1, MessageData o2) {
                Long messageId1 = ConvertUtil.toLong(o1.getMessageId());
                Long messageId2 = ConvertUtil.toLong(o2.getMessageId());
                return messageId1.compareTo(messageId2);
            }
        });
        logger.info("ConversationService.getMessageList messageDataPageList={}", JsonUtils.serializeObject(messageDataPageList));
        return messageDataPageList;
    }

    /**
     * Rebuilds a message from its stored JSON and sets the row id as its message id.
     */
    private MessageData convertMessageDyToMessageData(DynamicObject conversation, DynamicObject dynamicObject) {
        MessageData messageData = new MessageData();
        String messageS = dynamicObject.getString("message_tag");
        try {
            // A value stored as a one-element array has its outer brackets stripped, so "[{...}]"
            // becomes "{...}".
            if (messageS.startsWith("[")) {
                messageS = messageS.substring(1, messageS.length() - 1);
            }
            messageData = JsonUtils.deserializeObject(messageS, MessageData.class);
            messageData.setMessageId(ConvertUtil.toString(dynamicObject.getPkValue()));
        } catch (Exception e) {
            logger.error("解析消息json出错 messageS={}", messageS);
        }
        return messageData;
    }

    /**
     * Never returns null. An empty session id or no match yields a new empty DynamicObject, which
     * callers must tell apart from a real record.
     */
    public DynamicObject queryConversationBySessionId(String sessionId) {
        if (StringUtils.isEmpty(sessionId)) {
            logger.info("sessionId为空:{}", sessionId);
            return new DynamicObject();
        }
        QFilter qFilter = new QFilter("cursessionid", "=", sessionId);
        DynamicObject conversation = BusinessDataServiceHelper.loadSingleFromCache("aiqa_conversation", qFilter.toArray());
        if (conversation == null) {
            logger.info("会话不存在，对应sessionId为：{}", sessionId);
            return new DynamicObject();
        }
        return conversation;
    }

    /**
     * Starts a new conversation for the customer through createConversation and returns its id.
     * The conversation is reloaded by that id before the customer link is checked and saved again.
     */
    public long changeCustomer(long customerId) {
        //新建conversation
        HashMap<String, Object> map = this.createConversation(0L, customerId, "");
        long conversationId = ConvertUtil.toLong(map.get("conversationId"));
        DynamicObject conversation = BusinessDataServiceHelper.loadSingleFromCache(conversationId, "aiqa_conversation");
        //关联customer和 createConversation
        checkCustomerAndUpdate(customerId, conversation);
        saveConversation(conversation);
        return conversationId;
    }

    /**
     * A non-empty "list" in contentReturn becomes a product message whose content is the whole
     * map. Otherwise the message becomes a fixed text reply with operate type "NONEMYNEED" and UI
     * control "TEXT". Either way the message ends up with exactly one Msg.
     */
    public void setHttpImageMessageData(Map<String, Object> contentReturn, MessageData messageData, Msg msg) {
        if ((null != contentReturn.get("list")) && (((List)contentReturn.get("list")).size() != 0)) {
            msg.setType("product-mutil");
            msg.setContent(contentReturn);
        } else {
            messageData.setOperateType("NONEMYNEED");
            messageData.setUiControl("TEXT");
            msg.setType("text");
            msg.setContent("没有找到您需要的商品,请详细描述您的采购需求,我们为您提供以销定采服务。");
        }
        messageData.setMsg(Collections.singletonList(msg));
    }

    /**
     * Adjusts newMessage in place from lastMessage: first the operate type, then clarification and
     * session state.
     */
    public void checkParams(MessageData lastMessage, MessageData newMessage) {
        String lastO = lastMessage.getOperateType();
        String newO = newMessage.getOperateType();
        if (!StringUtil.isEmpty(lastO)) {
            // Once the previous operate type is "NONEMYNEED" the new message keeps that type
            // whatever it asked for. Any other previous type leaves the new one unchanged.
            newO = checkLastOperate(lastO, newO);
        }
        newMessage.setOperateType(newO);
        checkClarify(lastMessage, newMessage);
    }

    /**
     * Copies conversation and customer ids back onto lastMessage. newMessage takes lastMessage's
     * clarify flag, session id and process id, and takes its clarify type and content type only
     * where its own are empty or "0". Example: last clarify true with type "2" and new type null:
     * new becomes "0", then inherits "2", and stays clarifying.
     */
    private void checkClarify(MessageData lastMessage, MessageData newMessage) {
        logger.info("ConversationService.checkClarify lastMessage={}", JsonUtils.serializeObject(lastMessage));
        logger.info("ConversationService.checkClarify newMessage={}", JsonUtils.serializeObject(newMessage));
        if (null != lastMessage) {
            lastMessage.setConversationId(newMessage.getConversationId());
            lastMessage.setCustomerId(newMessage.getCustomerId());
            if (null == lastMessage.getClarifyType()) {
                lastMessage.setClarifyType("0");
            }
            if (null == newMessage.getClarifyType()) {
                newMessage.setClarifyType("0");
            }
            //如果上一条澄清，则本次也需要澄清
            newMessage.setClarify(lastMessage.getClarify());
            if (StringUtil.isEmpty(newMessage.getClarifyType()) || "0".equals(newMessage.getClarifyType())) {
                newMessage.setClarifyType(lastMessage.getClarifyType());
            }
            if (StringUtil.isEmpty(newMessage.getClarifyContentType()) || "0".equals(newMessage.getClarifyContentType())) {
                newMessage.setClarifyContentType(lastMessage.getClarifyContentType());
            }
            newMessage.setSessionId(lastMessage.getSessionId());
            newMessage.setProcessId(lastMessage.getProcessId());
        }
        //如果是停顿，或者被澄清但是没有澄清点（不需要澄清），则设置为未澄清
        if (null != newMessage) {
            // A stop flag always ends clarification, whatever state was inherited above.
            boolean stop = newMessage.getStop();
            boolean clarify = newMessage.getClarify();
            String clarifyType = newMessage.getClarifyType();
            // A type that is still empty or "0" after inheriting means there is nothing left to clarify.
            if (stop || (clarify && (clarifyType.isEmpty() || ClarifyAttrTypeEnum.NOT_CLARIFIED.getCode().equals(clarifyType)))) {
                newMessage.setClarify(false);
                newMessage.setClarifyType(ClarifyAttrTypeEnum.NOT_CLARIFIED.getCode());
                newMessage.setClarifyContentType("0");
            }
        }

        logger.info("ConversationService.checkClarify lastMessage2={}", JsonUtils.serializeObject(lastMessage));
        logger.info("ConversationService.checkClarify newMessage2={}", JsonUtils.serializeObject(newMessage));
    }

    /**
     * Only "NONEMYNEED" is sticky. Every other previous type passes the new operate type through.
     */
    private String checkLastOperate(String lastOperateType, String operateType) {
        switch (lastOperateType) {
            case "NONEMYNEED":
                return "NONEMYNEED";
            default:
                return operateType;
        }
    }


}
