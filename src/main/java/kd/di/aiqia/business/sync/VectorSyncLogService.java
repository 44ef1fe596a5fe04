/*
 * Builds and saves one aiqa_synclog record for a sync run, holding the counts, a remark, a "1" or
 * "0" status, a newly generated global id, the batch and a bill number. The code rule is resolved
 * only after the other fields are set, and it receives the filled object. The method returns the
 * syncBatch it was given.
 */
package kd.di.aiqia.business.sync;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class VectorSyncLogService {
    private final Log logger = LogFactory.getLog(VectorSyncLogService.class);
    public long saveSyncLog(boolean syncStatus, int successCount, int failCount, String remark, long syncBatch) {
        DynamicObject aiqa_synclog = BusinessDataServiceHelper.newDynamicObject("aiqa_synclog");
        aiqa_synclog.set("billstatus","A");
        // Total is the sum of both counts, for example 8 successes and 2 failures store 10.
        aiqa_synclog.set("conunt",successCount+failCount);
        aiqa_synclog.set("successcount",successCount);
        aiqa_synclog.set("failcount",failCount);
        // remark must not be null, since length() is called on it. A 300-character remark stores
        // its first 253 characters in remark and all 300 in remark_tag.
        if(remark.length()>=255){
            aiqa_synclog.set("remark",remark.substring(0,253));
            aiqa_synclog.set("remark_tag",remark);
        }else{
            aiqa_synclog.set("remark",remark);
        }
        if(syncStatus){
            aiqa_synclog.set("syncsttus","1");
        }else{
            aiqa_synclog.set("syncsttus", "0");
        }
        long id = DBServiceHelper.genGlobalLongId();
        aiqa_synclog.set("id",id);
        aiqa_synclog.set("syncbatch",syncBatch);
        // 获取同步日志的编码规则
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(aiqa_synclog.getDataEntityType().getName(), aiqa_synclog, null);
        // 获取下一个编码
        String nextNumber = CodeRuleServiceHelper.getNumber(codeRule, aiqa_synclog);
        aiqa_synclog.set("billno",nextNumber);
        SaveServiceHelper.save(new DynamicObject[]{aiqa_synclog});
        return syncBatch;
    }
}
