/*
 * Reads and updates rows of the history average price task log table on the "bdai" route, filtered
 * by the task type code and by execution status or business date. The query methods map the
 * selected columns into HistoryPriceTaskLogDO objects. saveEntity writes a whole record through
 * the business data save helper, while the update methods run parameterized SQL and report success
 * only when exactly one row changed. The INIT→RUNNING and FAILED→RUNNING transitions put the
 * expected current status in the where clause, so a row that another caller has already moved
 * yields false. getBlockedTasks treats a RUNNING row as stuck only once its start time is at least
 * six whole hours old.
 */
package kd.di.aiqia.business.job.repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.di.aiqia.business.job.dataobject.HistoryPriceTaskLogDO;
import kd.di.aiqia.common.enums.HistoryAvgPriceTypeEnum;

/**
 * <p>
 * 历史均价任务日志持久化类
 * </p>
 *
 */
public class HistoryPriceTaskLogRepositoryImpl implements HistoryPriceTaskLogRepository {
    private static final Log logger = LogFactory.getLog(HistoryPriceTaskLogRepositoryImpl.class);

    /**
     * Entity key passed to saveEntity's dynamic object; the field keys set there drop the "f"
     * prefix that the raw SQL column names carry.
     */
    private static final String ENTITY_NAME = "aiqa_his_price_task_log";

    /**
     * Every RUNNING row of the type is read, and the age filter is applied in Java rather than in
     * SQL; only rows past the age limit are returned, with their start time filled in.
     */
    @Override
    public List<HistoryPriceTaskLogDO> getBlockedTasks(HistoryAvgPriceTypeEnum historyAvgPriceTypeEnum) {
        SqlBuilder qBuilder = new SqlBuilder();
        List<HistoryPriceTaskLogDO> list = new ArrayList<>();

        String sql = "select fid,fbizdate,fstart_time,fexecution_status,fis_history_data from t_aiqa_his_price_task_log where fexecution_status = 'RUNNING' and ftype = ? ";
        qBuilder.append(sql, new Object[] {historyAvgPriceTypeEnum.getCode()});

        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("bdai"), qBuilder)) {
            for (Row row : dataSet) {
                Long fid = row.getLong("fid");
                Date bizDate = row.getDate("fbizdate");
                Date startTime = row.getDate("fstart_time");
                String executionStatus = row.getString("fexecution_status");
                String isHistoryData = row.getString("fis_history_data");

                Date now = new Date();
                long diffInMillis = now.getTime() - startTime.getTime();
                // Integer division truncates to whole hours. For example, 5h59m gives 5 and the
                // row is skipped, while 6h00m gives 6 and the row is returned, so the effective
                // threshold is six hours, not five.
                long diffInHours = diffInMillis / (1000 * 60 * 60);
                if (diffInHours <= 5) {
                    continue;
                }

                HistoryPriceTaskLogDO historyAvgPriceDO = new HistoryPriceTaskLogDO();
                historyAvgPriceDO.setFid(fid);
                historyAvgPriceDO.setBizDate(bizDate);
                historyAvgPriceDO.setExecutionStatus(executionStatus);
                historyAvgPriceDO.setIsHistoryData(isHistoryData);
                historyAvgPriceDO.setStartTime(startTime);
                list.add(historyAvgPriceDO);
            }
        }
        return list;
    }

    /**
     * Returns every FAILED row of the type regardless of age, with its start time filled in,
     * unlike getTasksWithStatusInit.
     */
    @Override
    public List<HistoryPriceTaskLogDO> getFailedTasks(HistoryAvgPriceTypeEnum historyAvgPriceTypeEnum) {
        SqlBuilder qBuilder = new SqlBuilder();
        List<HistoryPriceTaskLogDO> list = new ArrayList<>();

        String sql = "select fid,fbizdate,fstart_time,fexecution_status,fis_history_data from t_aiqa_his_price_task_log where fexecution_status = 'FAILED' and ftype = ? ";
        qBuilder.append(sql, new Object[] {historyAvgPriceTypeEnum.getCode()});

        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("bdai"), qBuilder)) {
            for (Row row : dataSet) {
                Long fid = row.getLong("fid");
                Date bizDate = row.getDate("fbizdate");
                Date startTime = row.getDate("fstart_time");
                String executionStatus = row.getString("fexecution_status");
                String isHistoryData = row.getString("fis_history_data");

                HistoryPriceTaskLogDO historyAvgPriceDO = new HistoryPriceTaskLogDO();
                historyAvgPriceDO.setFid(fid);
                historyAvgPriceDO.setBizDate(bizDate);
                historyAvgPriceDO.setExecutionStatus(executionStatus);
                historyAvgPriceDO.setIsHistoryData(isHistoryData);
                historyAvgPriceDO.setStartTime(startTime);
                list.add(historyAvgPriceDO);
            }
        }

        return list;
    }

    /**
     * Unlike the other queries, this takes the type as a raw code string. It returns the first row
     * matching both the date and the type, or null when none match; start time is not populated.
     * With several matches, the query has no order, so which row comes back is not fixed.
     */
    @Override
    public HistoryPriceTaskLogDO getTask(Date bizDateCmd, String type) {
        SqlBuilder qBuilder = new SqlBuilder();

        String sql =
            "select fid,fbizdate,fexecution_status,fis_history_data from t_aiqa_his_price_task_log where fbizdate= ? and ftype = ? ";
        qBuilder.append(sql, new Object[] {bizDateCmd, type});
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("bdai"), qBuilder)) {
            for (Row row : dataSet) {
                Long fid = row.getLong("fid");
                Date bizDate = row.getDate("fbizdate");
                String executionStatus = row.getString("fexecution_status");
                String isHistoryData = row.getString("fis_history_data");

                HistoryPriceTaskLogDO historyAvgPriceDO = new HistoryPriceTaskLogDO();
                historyAvgPriceDO.setFid(fid);
                historyAvgPriceDO.setBizDate(bizDate);
                historyAvgPriceDO.setExecutionStatus(executionStatus);
                historyAvgPriceDO.setIsHistoryData(isHistoryData);
                return historyAvgPriceDO;
            }
        }

        return null;
    }

    /**
     * A count query yields one row, so the method normally returns from inside the loop; 0 is the
     * fallback when the data set is empty. Only rows whose fis_history_data is exactly 'yes' are
     * counted.
     */
    @Override
    public int getNumberOfHistoryDataTaskRecord(HistoryAvgPriceTypeEnum historyAvgPriceTypeEnum) {
        SqlBuilder qBuilder = new SqlBuilder();

        String sql =
            "select count(1)  as total from t_aiqa_his_price_task_log where ftype = ? and fis_history_data ='yes' ";
        qBuilder.append(sql, new Object[] {historyAvgPriceTypeEnum.getCode()});
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("bdai"), qBuilder)) {
            for (Row row : dataSet) {
                return row.getInteger("total");
            }
        }

        return 0;
    }

    /**
     * Start time is not selected here, so the returned objects leave it unset.
     */
    @Override
    public List<HistoryPriceTaskLogDO> getTasksWithStatusInit(HistoryAvgPriceTypeEnum historyAvgPriceTypeEnum) {
        SqlBuilder qBuilder = new SqlBuilder();
        List<HistoryPriceTaskLogDO> list = new ArrayList<>();

        String sql = "select fid,fbizdate,fexecution_status,fis_history_data from t_aiqa_his_price_task_log where fexecution_status = 'INIT' and ftype = ? ";
        qBuilder.append(sql, new Object[] {historyAvgPriceTypeEnum.getCode()});

        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("bdai"), qBuilder)) {
            for (Row row : dataSet) {
                Long fid = row.getLong("fid");
                Date bizDate = row.getDate("fbizdate");
                String executionStatus = row.getString("fexecution_status");
                String isHistoryData = row.getString("fis_history_data");

                HistoryPriceTaskLogDO historyAvgPriceDO = new HistoryPriceTaskLogDO();
                historyAvgPriceDO.setFid(fid);
                historyAvgPriceDO.setBizDate(bizDate);
                historyAvgPriceDO.setExecutionStatus(executionStatus);
                historyAvgPriceDO.setIsHistoryData(isHistoryData);
                list.add(historyAvgPriceDO);
            }
        }

        return list;
    }

    /**
     * Copies each DO field, including the id, onto a new dynamic object, so the id comes from the
     * caller rather than being generated here.
     */
    @Override
    public void saveEntity(HistoryPriceTaskLogDO historyAvgPriceDO) {
        DynamicObject historyAvgPriceDynamicObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);

        historyAvgPriceDynamicObj.set("id", historyAvgPriceDO.getFid());
        historyAvgPriceDynamicObj.set("bizdate", historyAvgPriceDO.getBizDate());
        historyAvgPriceDynamicObj.set("execution_date", historyAvgPriceDO.getExecutionDate());
        historyAvgPriceDynamicObj.set("start_time", historyAvgPriceDO.getStartTime());
        historyAvgPriceDynamicObj.set("end_time", historyAvgPriceDO.getEndTime());
        historyAvgPriceDynamicObj.set("execution_status", historyAvgPriceDO.getExecutionStatus());
        historyAvgPriceDynamicObj.set("error_message", historyAvgPriceDO.getErrorMessage());
        historyAvgPriceDynamicObj.set("type", historyAvgPriceDO.getType());
        historyAvgPriceDynamicObj.set("retry_count", historyAvgPriceDO.getRetryCount());
        historyAvgPriceDynamicObj.set("is_history_data", historyAvgPriceDO.getIsHistoryData());

        SaveServiceHelper.save(new DynamicObject[] {historyAvgPriceDynamicObj});
    }

    /**
     * Overwrites status, error message and end time by fid without checking the current status.
     * The array order must match the placeholders: status, errMsg, endDate, fid. Returns false
     * when no row has that fid.
     */
    @Override
    public boolean updateEntity(Long fid, String status, String errMsg, Date endDate) {
        SqlBuilder qBuilder = new SqlBuilder();

        // 构建预编译 SQL（带 `?` 占位符）
        String sql = "update t_aiqa_his_price_task_log set fexecution_status = ?,ferror_message = ?,fend_time = ? where fid = ? ";

        // 添加占位符参数
        qBuilder.append(sql,
            new Object[] {status, errMsg, endDate, fid});

        // 执行原生 SQL
        int updateRows = DB.update(DBRoute.of("bdai"), qBuilder);
        return updateRows == 1;
    }

    /**
     * Claims an INIT task and stamps fstart_time with the current time, which getBlockedTasks
     * later measures against. Returns false if the row is no longer INIT, for example because
     * another caller already claimed it.
     */
    @Override
    public boolean updateTaskExcuteStatusInit2Running(Long fid) {
        SqlBuilder qBuilder = new SqlBuilder();

        // 构建预编译 SQL（带 `?` 占位符）
        String sql =
            "update t_aiqa_his_price_task_log set fexecution_status = 'RUNNING',fstart_time=?  where fexecution_status='INIT' and fid = ? ";

        // 添加占位符参数
        qBuilder.append(sql, new Object[] {new Date(), fid});

        // 执行原生 SQL
        int updateRows = DB.update(DBRoute.of("bdai"), qBuilder);
        return updateRows == 1;
    }

    /**
     * Retries a FAILED task; the fresh start time restarts the six-hour clock used by
     * getBlockedTasks.
     */
    @Override
    public boolean updateTaskExcuteStatusFailed2Running(Long fid) {
        SqlBuilder qBuilder = new SqlBuilder();

        // 构建预编译 SQL（带 `?` 占位符）
        String sql =
            "update t_aiqa_his_price_task_log set fexecution_status = 'RUNNING',fstart_time=?  where fexecution_status='FAILED' and fid = ? ";

        // 添加占位符参数
        qBuilder.append(sql, new Object[] {new Date(), fid});

        // 执行原生 SQL
        int updateRows = DB.update(DBRoute.of("bdai"), qBuilder);
        return updateRows == 1;
    }

    /**
     * Returns up to 90 business dates for the type, newest first. The dates are not made distinct,
     * so several rows sharing a date each appear.
     */
    @Override
    public List<Date> getLatestThreeMonthBizDate(HistoryAvgPriceTypeEnum historyAvgPriceTypeEnum) {
        SqlBuilder qBuilder = new SqlBuilder();
        List<Date> list = new ArrayList<>();

        String sql =
            "select top 90 fbizdate from t_aiqa_his_price_task_log where ftype = ? order by fbizdate desc";
        qBuilder.append(sql, new Object[] {historyAvgPriceTypeEnum.getCode()});

        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("bdai"), qBuilder)) {
            for (Row row : dataSet) {
                Date bizDate = row.getDate("fbizdate");
                list.add(bizDate);
            }
        }

        return list;
    }
}
