/*
 * Looks up, creates and describes bd_customer records for the current organization, and turns
 * free-text user input into customer searches through a prompt service. The paged listing and the
 * prompt-driven search both filter on status "C", the request's org and an optional name
 * substring, and copy each loaded record onto a Customer DTO. Creation runs through the OpenAPI in
 * a fixed order: save, read the new id with getResult, submit, pause one second, audit, then
 * reload the record with getCustomer. getPromptResult is the shared step that calls the prompt
 * service and unwraps its llmValue, and both queryCustomer(String) and parseInput use it.
 */
package kd.di.aiqia.business.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.di.aiqia.common.entity.PageData;
import kd.di.aiqia.common.entity.chat.CustomerMsg;
import kd.di.aiqia.common.entity.chat.MessageData;
import kd.di.aiqia.common.entity.chat.Msg;
import kd.di.aiqia.common.entity.customer.Customer;
import kd.di.aiqia.common.entity.json.JsonObject;
import kd.di.aiqia.common.utils.ConvertUtil;
import kd.di.aiqia.common.utils.JsonUtils;
import kd.di.aiqia.common.utils.StringUtil;

public class CustomerService {
    private static final Log log = LogFactory.getLog(CustomerService.class);

    /**
     * Returns one page of active customers in the current org, newest modified first. The total
     * comes from a separate id-only query with the same filter, so totalCount counts every match
     * while data holds at most pageSize rows. A pageNo below 1 or a negative pageSize is rejected
     * before any query runs.
     */
    public PageData<Customer> queryCustomer(String name, int pageNo, int pageSize) {
        PageData<Customer> pageData = null;
        if (pageNo < 1 || pageSize < 0) {
            throw new KDBizException(ResManager.loadKDString("参数错误", "CustomerService_3", "di-aiqa-business", new Object[0]));
        }
        QFilter qFilter = new QFilter("status", "=", "C");
        List<Customer> customerDTOS = new ArrayList<>();
        DynamicObject[] customers;
        DynamicObjectCollection dynamicObjectCollection;
        long orgId = RequestContext.get().getOrgId();
        qFilter.and("createorg", "=", orgId);
        if (StringUtil.isEmpty(name)) {
            dynamicObjectCollection = QueryServiceHelper.query("bd_customer", "id", new QFilter[]{qFilter});
            // The loader gets pageNo - 1, so callers count pages from 1: page 3 with size 10
            // passes 2 and 10.
            customers = BusinessDataServiceHelper.load("bd_customer", "id,name,number,bizpartner_phone,bizpartner_address", new QFilter[]{qFilter}, "modifytime desc", pageNo - 1, pageSize);
        } else {
            // The name is wrapped in wildcards on both sides, so "Li" matches any customer whose
            // name contains "Li".
            qFilter.and("name", "like", "%" + name + "%");
            dynamicObjectCollection = QueryServiceHelper.query("bd_customer", "id", new QFilter[]{qFilter});
            customers = BusinessDataServiceHelper.load("bd_customer", "id,name,number,bizpartner_phone,bizpartner_address", new QFilter[]{qFilter}, "modifytime desc", pageNo - 1, pageSize);
        }
        // The total is taken from the id-only query and does not depend on the page, e.g. 23
        // matches with pageSize 10 still report 23.
        int totalCount = dynamicObjectCollection.size();
        // When the loader returns null or no rows, a page with an empty data list and the computed
        // totalCount is still returned.
        if (customers != null && customers.length > 0) {
            for (DynamicObject d : customers) {
                Customer customer = new Customer();
                customer.setId(String.valueOf(d.getPkValue()));
                customer.setName(d.getString("name"));
                customer.setNumber(d.getString("number"));
                customer.setPhoneNumber(d.getString("bizpartner_phone"));
                customer.setAddress(d.getString("bizpartner_address"));
                customerDTOS.add(customer);
            }
        }
        pageData = new PageData<>();
        pageData.setData(customerDTOS);
        pageData.setCurrentPage(pageNo);
        pageData.setPageSize(pageSize);
        pageData.setTotalCount(totalCount);
        return pageData;
    }

    /**
     * Rejects an empty name and any bd_customer that already has exactly this name, then saves,
     * submits and audits the new record through the OpenAPI and returns it reloaded from the
     * database.
     */
    public Customer createCustomer(String name, String phoneNumber, String address) {
        if (StringUtil.isEmpty(name)) {
            throw new KDBizException(ResManager.loadKDString("客户名称不能为空。", "CustomerService_4", "di-aiqa-business", new Object[0]));
        }
        QFilter nameFilter = new QFilter("name", "=", name);
        DynamicObject customer = BusinessDataServiceHelper.loadSingle("bd_customer", "name,number", new QFilter[]{nameFilter});
        if (customer != null) {
            throw new KDBizException(ResManager.loadKDString("已存在相同的客户名称。", "CustomerService_5", "di-aiqa-business", new Object[0]));
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bd_customer");
        // The code rule for the bd_customer entity gives the customer number up front, and it is
        // sent as the "number" field of the save payload.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(), dynamicObject, null);
        String codeNumber = CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);
        // The save payload names the org, creator and modifier by their number values rather than
        // their ids, so the org record and the user info are looked up here.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.valueOf(RequestContext.get().getOrgId()), "bos_org");
        Map<String, Object> param = new HashMap<>();
        List<Map<String, Object>> dataList = new ArrayList<>();
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("name", name);
        dataMap.put("createorg_number", org.getString("number"));
        dataMap.put("number", codeNumber);
        // Phone and address are left out of the payload when empty, so only non-empty values are
        // sent.
        if (!StringUtil.isEmpty(phoneNumber)) {
            dataMap.put("bizpartner_phone", phoneNumber);
        }
        if (!StringUtil.isEmpty(address)) {
            dataMap.put("bizpartner_address", address);
        }
        Object userNumber = UserServiceHelper.getUserInfoByID(RequestContext.get().getCurrUserId()).get("number");
        dataMap.put("creator_number", userNumber);
        dataMap.put("modifier_number", userNumber);
        dataList.add(dataMap);
        // The payload has the shape {"data":[{...}]} with a single entry, which matches getResult
        // reading only the first element of the reply.
        param.put("data", dataList);
        Map<String, String> header = new HashMap<>();
        log.info("add param:{}", JSON.toJSONString(param));
        OpenApiResult result = (OpenApiResult) OpenApiSdkUtil.invokeOpenApi("/v2/basedata/bd_customer/save", param, header);
        // On failure the whole result is logged and its message becomes the exception text. No
        // submit or audit call is made.
        if (!result.isStatus()) {
            log.info("add result:{}", JSON.toJSONString(result));
            throw new KDBizException(result.getMessage());
        }
        List<String> idList = getResult(result);
        // Submit comes before audit, and the audit call follows a one-second pause. An interrupt
        // during the pause is rethrown as a RuntimeException, and in that case audit is never
        // called.
        submit(idList, header);
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        audit(idList, header);
        // The record is read back from the database, so the returned values are the stored ones,
        // including the generated number.
        return getCustomer(idList);
    }

    /**
     * Builds the DTO from the record whose id is first in the list. An empty list and a missing
     * record both raise the same error.
     */
    private Customer getCustomer(List<String> idList) {
        Customer customer = new Customer();
        if (CollectionUtils.isEmpty(idList)) {
            throw new KDBizException(ResManager.loadKDString("客户查询失败。", "CustomerService_6", "di-aiqa-business", new Object[0]));
        }
        // The id string must be a decimal long. Any other text makes parseLong throw
        // NumberFormatException.
        Long id = Long.parseLong(idList.get(0));
        DynamicObject d = BusinessDataServiceHelper.loadSingle(id, "bd_customer");
        if (d == null) {
            throw new KDBizException(ResManager.loadKDString("客户查询失败。", "CustomerService_6", "di-aiqa-business", new Object[0]));
        }
        customer.setId(String.valueOf(d.getPkValue()));
        customer.setName(d.getString("name"));
        customer.setNumber(d.getString("number"));
        customer.setPhoneNumber(d.getString("bizpartner_phone"));
        customer.setAddress(d.getString("bizpartner_address"));
        return customer;
    }

    /**
     * Extracts the id of the first saved record from the OpenAPI save result.
     */
    public List<String> getResult(OpenApiResult result) {
        List<String> idList = new ArrayList<>();
        Object data = result.getData();
        // Serializing and re-parsing turns whatever object getData returns into a JSONObject. The
        // expected shape is {"result":[{"id":"..."}]}.
        String dataString = JSON.toJSONString(data);
        JSONObject jsonObject = JSONObject.parseObject(dataString);
        JSONArray jsonArray = jsonObject.getJSONArray("result");
        // An empty result array or a first entry without an id both count as a failed save.
        if (jsonArray.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("添加客户失败。", "CustomerService_7", "di-aiqa-business", new Object[0]));
        }
        JSONObject addObject = jsonArray.getJSONObject(0);
        String id = addObject.getString("id");
        if (StringUtil.isEmpty(id)) {
            throw new KDBizException(ResManager.loadKDString("添加客户失败。", "CustomerService_7", "di-aiqa-business", new Object[0]));
        }
        idList.add(id);
        return idList;
    }


    /**
     * Sends {"data":{"id":[...]}} to batchSubmit and always logs the reply. A false status throws
     * with the reply's message.
     */
    public void submit(List<String> idList, Map<String, String> header) {
        Map<String, Object> param = new HashMap<>();
        Map<String, List<String>> dataMap = new HashMap<>();
        dataMap.put("id", idList);
        param.put("data", dataMap);
        OpenApiResult result = (OpenApiResult) OpenApiSdkUtil.invokeOpenApi("/v2/basedata/bd_customer/batchSubmit", param,
                header);
        log.info("submit result:{}", JSON.toJSONString(result));
        if (!result.isStatus()) {
            throw new KDBizException(result.getMessage());
        }
    }

    /**
     * Same request shape as submit, sent to batchAudit. createCustomer calls it only after submit
     * has succeeded.
     */
    public void audit(List<String> idList, Map<String, String> header) {
        Map<String, Object> param = new HashMap<>();
        Map<String, List<String>> dataMap = new HashMap<>();
        dataMap.put("id", idList);
        param.put("data", dataMap);
        OpenApiResult result = (OpenApiResult) OpenApiSdkUtil.invokeOpenApi("/v2/basedata/bd_customer/batchAudit", param, header);
        log.info("audit result:{}", JSON.toJSONString(result));
        if (!result.isStatus()) {
            throw new KDBizException(result.getMessage());
        }
    }

    /**
     * Uses the prompt service to pull a customer name out of the user's sentence, searches active
     * customers in the current org by that name, and wraps up to four matches in a SELECTOR
     * message for the chat UI.
     */
    public MessageData queryCustomer(String input) {
        if (StringUtil.isEmpty(input)) {
            throw new KDBizException(ResManager.loadKDString("输入不能为空。", "CustomerService_1", "di-aiqa-business", new Object[0]));
        }
        Long promptId = 2113900937868225536L;//用于解析用户问题的提示词id
        Map<String, String> varParams = new HashMap<>();
        String result = getPromptResult(input, promptId, varParams);
        // The prompt reply is expected to be a JSON object with a "name" key. A null parse result
        // is turned into a null name on the next line, which then raises the not-found error.
        JSONObject jsonObject = JSON.parseObject(result);
        log.info("queryCustomer jsonObject:{} ", jsonObject);
        String name = jsonObject == null ? null : jsonObject.getString("name");
        log.info("queryCustomer name:{}", name);
        if (StringUtil.isEmpty(name)) {
            throw new KDBizException(ResManager.loadKDString("抱歉,未检索到客户信息。", "CustomerService_2", "di-aiqa-business", new Object[0]));
        }
        QFilter qFilter = new QFilter("status", "=", "C");
        long orgId = RequestContext.get().getOrgId();
        qFilter.and("createorg", "=", orgId);
        qFilter.and("name", "like", "%" + name + "%");
        log.info("queryCustomer filter:{}", qFilter);
        // This load has no paging, so every match is fetched and the loop below keeps only the
        // first four.
        DynamicObject[] customers = BusinessDataServiceHelper.load("bd_customer", "id,name,number,bizpartner_phone,bizpartner_address", new QFilter[]{qFilter});
        ArrayList<Customer> customerList = new ArrayList<>();
        if(customers!=null&& customers.length>0){
            log.info("customers data:{}",customers.length);
            for(int i=0;i<customers.length ;i++){
                // The cap is four entries: with 10 matches, indexes 0 to 3 are added and the loop
                // stops at index 4.
                if(i>=4){
                    break;
                }
                Customer customer = new Customer();
                customer.setId(String.valueOf(customers[i].getPkValue()));
                customer.setName(customers[i].getString("name"));
                customer.setNumber(customers[i].getString("number"));
                customer.setPhoneNumber(customers[i].getString("bizpartner_phone"));
                customer.setAddress(customers[i].getString("bizpartner_address"));
                customerList.add(customer);
            }
        }

        MessageData messageData = new MessageData();
        List<Msg> msgList = new ArrayList<>();
        messageData.setMsg(msgList);
        messageData.setClarify(false);
        messageData.setMessageType("SELECTOR");
        messageData.setOperateType("CLICKCUSTOMER");
        Msg titleMsg = new Msg();
        Msg listMsg = new Msg();
        // With no matches the message holds one text entry. Otherwise it holds a title text
        // followed by a customer-radio entry whose content carries the match list and an empty
        // Customer as its value.
        if(CollectionUtils.isEmpty(customerList)){
            titleMsg.setType("text");
            titleMsg.setDisabled(false);
            titleMsg.setContent("There are no matching customers in the system for the time being。");
            msgList.add(titleMsg);
        }else {
            titleMsg.setType("text");
            titleMsg.setDisabled(false);
            titleMsg.setContent("I'm your quotation assistant. May I ask for which client you would like to make a quotation?");
            CustomerMsg customerMsg = new CustomerMsg();
            Customer value = new Customer();
            customerMsg.setValue(value);
            customerMsg.setList(customerList);
            listMsg.setType("customer-radio");
            listMsg.setDisabled(false);
            listMsg.setContent(customerMsg);
            msgList.add(titleMsg);
            msgList.add(listMsg);
        }
        return messageData;
    }

    /**
     * Asks the prompt service to pull name, phone and address out of free text and maps the JSON
     * reply onto a Customer with no id or number. An empty reply after cleanup returns null.
     */
    public Customer parseInput(String input) {
        Long promptId = 2109394894740009984L;//解析客户信息的提示词id
        Map<String, String> varParams = new HashMap<>();
        String promptResult = getPromptResult(input, promptId, varParams);
        // Markdown code fences are stripped before parsing, e.g. "```json\n{\"name\":\"A\"}\n```"
        // becomes "\n{\"name\":\"A\"}\n".
        promptResult = promptResult.replaceAll("```json","").replaceAll("```","");
        log.info("parseInput promptResult:{}", promptResult);
        if(StringUtil.isEmpty(promptResult)){
            return null;
        }
        log.info("CustomerService.parseInput input={}", input);
        Map<String,Object> map = JsonUtils.deserializeObject(promptResult, Map.class);
        log.info("CustomerService.parseInput map={}", map);
        Customer customer = new Customer();
        customer.setName(ConvertUtil.toString(map.get("name")));
        customer.setPhoneNumber(ConvertUtil.toString(map.get("bizpartner_phone")));
        customer.setAddress(ConvertUtil.toString(map.get("bizpartner_address")));

        return customer;
    }

    /**
     * Calls the syncCall method of GaiPromptService in the ai/gai service with the prompt id, the
     * input and the variables. It succeeds only when errCode is "0" and status is true, then
     * returns data.llmValue, or "" when data is missing or empty. Other replies throw errMsg, and
     * a null reply throws the same not-found message that queryCustomer uses.
     */
    public String getPromptResult(String input, Long promptId, Map<String, String> varParams) {
        // The variables are serialized here only for the log line. The map itself is what gets
        // passed to the service.
        String varParamsStr = JsonUtils.serializeObject(varParams);
        log.info("getPromptResult  input : {}, promptId: {}, varParam: {}", input, promptId, varParamsStr);

        Map<String,Object> responseMap = (Map<String,Object>) DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPromptService", "syncCall",
                new Object[]{promptId, input, varParams});

        if(responseMap !=null){
            String responseStr = JsonUtils.serializeObject(responseMap);
            log.info("getPromptResult cosmic response : {}", responseStr);
            // The reply map is serialized and parsed again so its fields can be read through
            // JsonObject's typed getters.
            JsonObject response = JsonObject.parse(responseStr);
            String errorCode = response.getString("errCode");
            boolean status = response.getBooleanValue("status");
            if("0".equals(errorCode) && status){
                JsonObject data = response.getJsonObject("data");
                if(data == null || data.isEmpty()){
                    return "";
                }
                return data.getStringValue("llmValue");
            }else{
                String message = response.getStringValue("errMsg");
                throw new KDBizException(message);
            }
        }else{
            throw new KDBizException(ResManager.loadKDString("抱歉,未检索到客户信息。", "CustomerService_2", "di-aiqa-business", new Object[0]));
        }
    }
}
