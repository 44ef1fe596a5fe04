/*
 * Maps a phone number to the url field of its aiqa_tenant_url record, loaded with an equality
 * filter on phonenumber.
 */
package kd.di.aiqia.business.wechat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TenantService {
    public String getUrl(String phoneNumber) {
        QFilter qFilter = new QFilter("phonenumber", "=", phoneNumber);
        DynamicObject tenantInfo = BusinessDataServiceHelper.loadSingleFromCache("aiqa_tenant_url",new QFilter[]{qFilter});
        if (tenantInfo != null) {
           return tenantInfo.getString("url");
        }else{
            // With no matching record the method returns an empty string, not null.
            return "";
        }
    }
}
