/*
 * Declares access to history-price task logs. It finds blocked, failed or initial tasks for one
 * type, fetches a task by business date and type, counts history-data records, and saves new logs.
 * It also updates a log by fid and moves a task from init or failed to running.
 */
package kd.di.aiqia.business.job.repository;

import java.util.Date;
import java.util.List;

import kd.di.aiqia.business.job.dataobject.HistoryPriceTaskLogDO;
import kd.di.aiqia.common.enums.HistoryAvgPriceTypeEnum;

public interface HistoryPriceTaskLogRepository {

    List<HistoryPriceTaskLogDO> getBlockedTasks(HistoryAvgPriceTypeEnum type);

    List<HistoryPriceTaskLogDO> getFailedTasks(HistoryAvgPriceTypeEnum type);

    HistoryPriceTaskLogDO getTask(Date bizDate, String type);

    int getNumberOfHistoryDataTaskRecord(HistoryAvgPriceTypeEnum type);

    List<HistoryPriceTaskLogDO> getTasksWithStatusInit(HistoryAvgPriceTypeEnum type);

    void saveEntity(HistoryPriceTaskLogDO historyPriceTaskLog);

    /**
     * Returns a boolean, so callers can tell whether the row identified by fid was changed.
     */
    boolean updateEntity(Long fid, String executionStatus, String errorMessage, Date date);

    List<Date> getLatestThreeMonthBizDate(HistoryAvgPriceTypeEnum type);

    /**
     * The two status moves are separate methods so that a task in the failed state has its own
     * path back to running.
     */
    boolean updateTaskExcuteStatusInit2Running(Long fid);

    boolean updateTaskExcuteStatusFailed2Running(Long fid);
}
