// Stand-in for the host platform's OpenAPI SDK (not the real platform): save, batchSubmit and batchAudit of bd_customer done on the ORM.
package kd.bos.openapi.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class OpenApiSdkUtil {

    private static final String CUSTOMER_API = "/v2/basedata/bd_customer/";

    private OpenApiSdkUtil() {
    }

    /**
     * Answers an OpenApiResult: save creates customers (status "A") from body.data, a list of field maps;
     * batchSubmit and batchAudit move the customers whose ids are in body.data.id to "B" and "C".
     * On success the data is {"result":[{"id":..,"number":..}]}.
     */
    @SuppressWarnings("unchecked")
    public static Object invokeOpenApi(String path, Map<String, Object> body, Map<String, String> headers) {
        // Unlike the platform's SDK, which sends any published OpenAPI path to the platform, this
        // stub answers only the three bd_customer paths below and ignores the headers.
        switch (path) {
            case CUSTOMER_API + "save":
                return saveCustomers((List<Map<String, Object>>) body.get("data"));
            case CUSTOMER_API + "batchSubmit":
                return changeStatus((Map<String, Object>) body.get("data"), "B");
            case CUSTOMER_API + "batchAudit":
                return changeStatus((Map<String, Object>) body.get("data"), "C");
            default:
                return new OpenApiResult(false, "Unknown OpenAPI path: " + path, null);
        }
    }

    private static OpenApiResult saveCustomers(List<Map<String, Object>> dataList) {
        List<DynamicObject> customers = new ArrayList<>();
        for (Map<String, Object> data : dataList) {
            Object orgId = idByNumber("bos_org", data.get("createorg_number"));
            Object creatorId = idByNumber("bos_user", data.get("creator_number"));
            Object modifierId = idByNumber("bos_user", data.get("modifier_number"));
            if (orgId == null || creatorId == null || modifierId == null) {
                return new OpenApiResult(false, "Unknown createorg_number, creator_number or modifier_number: " + data, null);
            }
            Date now = new Date();
            DynamicObject customer = BusinessDataServiceHelper.newDynamicObject("bd_customer");
            customer.set("name", data.get("name"));
            customer.set("number", data.get("number"));
            customer.set("status", "A");
            customer.set("createorg", orgId);
            customer.set("creator", creatorId);
            customer.set("modifier", modifierId);
            customer.set("createtime", now);
            customer.set("modifytime", now);
            customer.set("bizpartner_phone", data.get("bizpartner_phone"));
            customer.set("bizpartner_address", data.get("bizpartner_address"));
            customers.add(customer);
        }
        SaveServiceHelper.save(customers.toArray(new DynamicObject[0]));
        return success(customers);
    }

    private static OpenApiResult changeStatus(Map<String, Object> data, String status) {
        List<DynamicObject> customers = new ArrayList<>();
        for (Object id : (List<?>) data.get("id")) {
            DynamicObject customer = BusinessDataServiceHelper.loadSingle(Long.valueOf(String.valueOf(id)), "bd_customer");
            if (customer == null) {
                return new OpenApiResult(false, "No bd_customer with id " + id, null);
            }
            customer.set("status", status);
            customer.set("modifytime", new Date());
            customers.add(customer);
        }
        SaveServiceHelper.save(customers.toArray(new DynamicObject[0]));
        return success(customers);
    }

    private static Object idByNumber(String entityName, Object number) {
        DynamicObject found = BusinessDataServiceHelper.loadSingle(entityName, "id", new QFilter[]{new QFilter("number", "=", number)});
        return found == null ? null : found.getPkValue();
    }

    private static OpenApiResult success(List<DynamicObject> customers) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject customer : customers) {
            Map<String, Object> item = new HashMap<>();
            item.put("id", String.valueOf(customer.getPkValue()));
            item.put("number", customer.getString("number"));
            result.add(item);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("result", result);
        return new OpenApiResult(true, "", data);
    }
}
