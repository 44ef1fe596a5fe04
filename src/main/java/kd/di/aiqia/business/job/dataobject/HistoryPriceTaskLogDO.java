/*
 * Holds one log record of a history-price calculation task: when it ran, its start and end times,
 * its status, its retry count, the business date it covers, its type, a history-data marker and
 * any error text. The repository interface for these logs takes the key fid when it updates a
 * record or moves its status to running. Everything except the int retry count is a nullable
 * object.
 */
package kd.di.aiqia.business.job.dataobject;

import java.util.Date;

/**
 * 计算历史价格任务日志数据对象
 */
public class HistoryPriceTaskLogDO {

    /**
     * 主键
     */
    private Long fid;

    /**
     * 任务执行日期时间
     */
    private Date executionDate;

    /**
     * 日志开始时间
     */
    private Date startTime;

    /**
     * 日志结束时间
     */
    private Date endTime;

    /**
     * 执行状态
     */
    private String executionStatus;

    /**
     * 任务重试次数
     */
    private int retryCount;

    /**
     * 计算历史价格业务日期
     */
    private Date bizDate;

    /**
     * 类型：近三月；历史数据
     */
    private String type;

    /**
     * 是否历史数据
     */
    private String isHistoryData;

    /**
     * 错误信息
     */
    private String errorMessage;

    /**
     * Leaves every reference field null and retryCount at 0, for filling through the setters.
     */
    public HistoryPriceTaskLogDO() {
    }

    /**
     * Sets every field, including the key fid; use it when the record's fid is already known.
     */
    public HistoryPriceTaskLogDO(Long fid, Date executionDate, Date startTime, Date endTime, String executionStatus, int retryCount,
                                 Date bizDate, String type, String isHistoryData, String errorMessage) {
        this.fid = fid;
        this.executionDate = executionDate;
        this.startTime = startTime;
        this.endTime = endTime;
        this.executionStatus = executionStatus;
        this.retryCount = retryCount;
        this.bizDate = bizDate;
        this.type = type;
        this.isHistoryData = isHistoryData;
        this.errorMessage = errorMessage;
    }

    /**
     * Identical to the full constructor except that fid stays null. An object built here has no
     * key to pass to the repository's fid-based updates until setFid is called.
     */
    public HistoryPriceTaskLogDO(Date executionDate, Date startTime, Date endTime, String executionStatus, int retryCount,
                                 Date bizDate, String type, String isHistoryData, String errorMessage) {
        this.executionDate = executionDate;
        this.startTime = startTime;
        this.endTime = endTime;
        this.executionStatus = executionStatus;
        this.retryCount = retryCount;
        this.bizDate = bizDate;
        this.type = type;
        this.isHistoryData = isHistoryData;
        this.errorMessage = errorMessage;
    }

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public Date getExecutionDate() {
        return executionDate;
    }

    public void setExecutionDate(Date executionDate) {
        this.executionDate = executionDate;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getExecutionStatus() {
        return executionStatus;
    }

    public void setExecutionStatus(String executionStatus) {
        this.executionStatus = executionStatus;
    }

    /**
     * A primitive int, so it is never null; an object from the no-argument constructor reports 0
     * until setRetryCount is called.
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * The history-data marker is kept as a String rather than a boolean, so callers must compare
     * its text value.
     */
    public String getIsHistoryData() {
        return isHistoryData;
    }

    public void setIsHistoryData(String isHistoryData) {
        this.isHistoryData = isHistoryData;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
