/*
 * Declares the operations for daily customer-material average prices: reading a date-filled price
 * series, the max/min and latest averages, and the task-log steps that drive daily recomputation.
 */
package kd.di.aiqia.business.job;

import java.math.BigDecimal;
import java.util.Date;

import kd.di.aiqia.business.job.bo.AvgPriceOfCustomerMaterialsRespDTO;
import kd.di.aiqia.business.job.vo.MaxMinAvgPrice;

public interface AvgPriceOfCustomerMaterialsService {
    /**
     * 根据客户供应商+商品ID查询近期的均价记录
     * @param timeRangeCode
     * @param customerId
     * @param materialId
     * @return
     */
    AvgPriceOfCustomerMaterialsRespDTO queryAvgPriceOfCustomerMaterials(String timeRangeCode,Long customerId,Long materialId);

    /**
     * 清除指定日期区间的均价并重新统计，按结果更新任务状态
     * @param fid
     * @param beginbizDate
     * @param endBizDate
     */
    void clearAndStatisticsDailyAvgPriceOfCustomerMaterials(Long fid,Date beginbizDate,Date endBizDate);

    /**
     * 每日统计客户-商品价格均值
     * 统计每天的历史价格，insert into avgPriceCustomerMaterialsDO。
     * @param rerunDate
     * @param beginbizDate
     * @param endBizDate
     */
    void statisticsDailyAvgPriceOfCustomerMaterials(Date rerunDate,Date beginbizDate,Date endBizDate);

    /**
     * Returns null unless both a max and a min record exist.
     */
    MaxMinAvgPrice getMaxMinAvgPrice(Long customerId,Long materialId);

    BigDecimal getCustomerMaterialLatestAvgPrice(Long customerId,Long materialId);

    /**
     * The scheduled job calls the task-log steps in this order: setNewTaskToInit, runTasks,
     * recogniteZombieTasks, rerunFailedTasks.
     */
    void setNewTaskToInit(Date beginbizDate,Date endBizDate);

    void runTasks();

    void recogniteZombieTasks();

    void rerunFailedTasks();

    void rerunTaskByCertainDay(Date beginbizDate,Date endBizDate);

}
