/*
 * Runs as a scheduled task that computes daily customer-material average prices through the
 * service. With a bizDate parameter it reruns that one day and returns. Otherwise it covers
 * yesterday and calls four service steps in order: queue yesterday's task, run INIT tasks, turn
 * stuck and missing days into FAILED tasks, then rerun FAILED tasks.
 */
package kd.di.aiqia.business.job;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.di.aiqia.common.utils.DateUtil;

public class AvgPriceOfCustomerMaterialsTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(AvgPriceOfCustomerMaterialsTask.class);
    private AvgPriceOfCustomerMaterialsService avgPriceOfCustomerMaterialsService = new AvgPriceOfCustomerMaterialsServiceImpl();
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String tracdId = requestContext.getTraceId();
        String tenantId = requestContext.getTenantId();
        requestContext.getTenantCode();
        StringBuilder errMsgAppend1 = new StringBuilder();
        errMsgAppend1.append("traceID=").append(tracdId);
        errMsgAppend1.append("tenantId=").append(tenantId);

        //用户可以指定要计算的日期
        String reRunDateStr = (String) map.get("bizDate");
        Date rerunDate = null;
        boolean isReRunTask = false;
        if(reRunDateStr==null||"".equals(reRunDateStr.trim())){

        }else {
            //重新计算某个天的均值。
            isReRunTask= true;
            try {
                rerunDate = dateTransfer(reRunDateStr);
            }catch (Exception ex){
                // A bad bizDate stops the job: the parse error is logged and rethrown as a
                // KDException carrying the trace and tenant context.
                String errMsg = errMsgAppend1.append(" 重跑日期").append(reRunDateStr).append("格式不对，应该为  yyyy-MM-dd HH:mm:ss.SS").toString();
                logger.error(errMsg, ex);
                throw new KDException(errMsg);
            }
        }

        Date beginQueryBizDate = null;
        Date endQueryBizDate = null;
        if(isReRunTask){
            beginQueryBizDate = DateUtil.getMidnight(rerunDate);
            endQueryBizDate = DateUtil.getNextMidnight(rerunDate);
        }else{
            //统计昨天零点到今天零点之间的数据
            Date yestoday = DateUtil.getPreviosDateOfMidnight();
            beginQueryBizDate = DateUtil.getMidnight(yestoday);
            endQueryBizDate = DateUtil.getNextMidnight(yestoday);
        }
        StringBuilder errMsgAppend = new StringBuilder();
        errMsgAppend.append("traceID=").append(tracdId);
        errMsgAppend.append("tenantId=").append(tenantId);
        errMsgAppend.append("beginQueryBizDate=").append(beginQueryBizDate);
        errMsgAppend.append("endQueryBizDate=").append(endQueryBizDate);
        if(isReRunTask){
            // The rerun path skips the four-step cycle and is not wrapped, so its exceptions leave
            // execute.
            avgPriceOfCustomerMaterialsService.rerunTaskByCertainDay(beginQueryBizDate,endQueryBizDate);
            return;
        }
        // Each step has its own catch, so a failure is logged and the later steps still run.
        // setNewTaskToInit comes first so the new day's task exists before runTasks looks for INIT
        // tasks.
        try {
            avgPriceOfCustomerMaterialsService.setNewTaskToInit(beginQueryBizDate,endQueryBizDate);
        }catch (Exception e){
            logger.error(errMsgAppend + e.getMessage(), e);
        }
        try {
            avgPriceOfCustomerMaterialsService.runTasks();
        }catch (Exception e){
            logger.error(errMsgAppend + e.getMessage(), e);
        }
        try {
            avgPriceOfCustomerMaterialsService.recogniteZombieTasks();
        }catch (Exception e){
            logger.error(errMsgAppend + e.getMessage(), e);
        }
        try {
            avgPriceOfCustomerMaterialsService.rerunFailedTasks();
        }catch (Exception e){
            logger.error(errMsgAppend + e.getMessage(), e);
        }
    }

    public static  Date dateTransfer(String strDt) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe; input
        // that does not follow this pattern makes parse throw.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");
        try {
            return  sdf.parse(strDt);
        } catch (ParseException e) {
            logger.error("bizDate string transfer to localDateTime ERROR strDt="+strDt,e);
            // Wrapping ParseException as unchecked lets execute catch it in its generic handler
            // and add the trace context.
            throw  new RuntimeException(e);
        }
    }
}
