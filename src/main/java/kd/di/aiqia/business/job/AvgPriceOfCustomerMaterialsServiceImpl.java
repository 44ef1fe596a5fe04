/*
 * Computes and serves per-customer, per-material daily average prices, and schedules the
 * computation through a task log. Reads go through queryAvgPriceOfCustomerMaterials, which pads
 * the stored averages into one entry per day, forward-fills gaps and attaches a configured price
 * note. Writes run as one task per business day: setNewTaskToInit records INIT tasks, then
 * runTasks and rerunFailedTasks claim INIT or FAILED tasks and call
 * clearAndStatisticsDailyAvgPriceOfCustomerMaterials. That call deletes and recomputes the day and
 * stores SUCCESS or FAILED. recogniteZombieTasks turns stuck tasks and gap days into FAILED tasks
 * so the rerun step picks them up.
 */
package kd.di.aiqia.business.job;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.di.aiqia.business.job.bo.AvgPriceOfCustomerMaterialsRespDTO;
import kd.di.aiqia.business.job.dataobject.AvgPriceCustomerMaterialsDO;
import kd.di.aiqia.business.job.dataobject.HistoryPriceTaskLogDO;
import kd.di.aiqia.business.job.repository.AvgPriceOfCustomerMaterialsRepository;
import kd.di.aiqia.business.job.repository.AvgPriceOfCustomerMaterialsRepositoryImpl;
import kd.di.aiqia.business.job.repository.ConfigEntryRepository;
import kd.di.aiqia.business.job.repository.ConfigEntryRepositoryImpl;
import kd.di.aiqia.business.job.repository.HistoryPriceTaskLogRepository;
import kd.di.aiqia.business.job.repository.HistoryPriceTaskLogRepositoryImpl;
import kd.di.aiqia.business.job.repository.SupplyChainRepository;
import kd.di.aiqia.business.job.vo.MaxMinAvgPrice;
import kd.di.aiqia.common.enums.HistoryAvgPriceTypeEnum;
import kd.di.aiqia.common.enums.HistoryPriceTaskLogStatusEnum;
import kd.di.aiqia.common.enums.TimeRangeEnum;
import kd.di.aiqia.common.enums.YesOrNoEnum;
import kd.di.aiqia.common.utils.DateUtil;

public class AvgPriceOfCustomerMaterialsServiceImpl implements AvgPriceOfCustomerMaterialsService {
    private static final Log logger = LogFactory.getLog(AvgPriceOfCustomerMaterialsServiceImpl.class);

    /**
     * Repositories are created directly per service instance; historyAvgPriceRepository holds the
     * task log, not averages.
     */
    SupplyChainRepository supplyChainRepository = new SupplyChainRepository();
    HistoryPriceTaskLogRepository historyAvgPriceRepository = new HistoryPriceTaskLogRepositoryImpl();
    AvgPriceOfCustomerMaterialsRepository avgPriceOfCustomerMaterialsRepository = new AvgPriceOfCustomerMaterialsRepositoryImpl();
    ConfigEntryRepository configEntryRepository = new ConfigEntryRepositoryImpl();
    @Override
    public AvgPriceOfCustomerMaterialsRespDTO queryAvgPriceOfCustomerMaterials(String timeRangeCode, Long customerId, Long materialId) {
        // A range code that matches nothing (getByCode gives null) falls back to the 90-day range,
        // so the response always covers some window.
        TimeRangeEnum timeRangeEnum = TimeRangeEnum.getByCode(timeRangeCode);
        if(timeRangeEnum==null){
            timeRangeEnum = TimeRangeEnum.LAST_90_DAYS;
        }
        List<AvgPriceCustomerMaterialsDO> list = avgPriceOfCustomerMaterialsRepository.queryAvgPriceOfCustomerMaterials(timeRangeEnum.getDays(),customerId,materialId);
        AvgPriceOfCustomerMaterialsRespDTO respDTO = new AvgPriceOfCustomerMaterialsRespDTO();
        respDTO.setCustomerId(customerId);
        respDTO.setMaterialId(materialId);
        List<AvgPriceOfCustomerMaterialsRespDTO.DateAvgPrice> dapList = new ArrayList<>(16);
        for(int i = 0;i<list.size();i++){
            AvgPriceCustomerMaterialsDO obj = list.get(i);
            dapList.add(new AvgPriceOfCustomerMaterialsRespDTO.DateAvgPrice(obj.getBizDate(),obj.getAvgPrice(),obj.getCreateTime()));
        }
        // The stored rows may skip days; decorateResponse turns them into one entry per day of the
        // range.
        List<AvgPriceOfCustomerMaterialsRespDTO.DateAvgPrice> listDecorated = decorateResponse(timeRangeEnum.getDays(),dapList,customerId,materialId);
        respDTO.setAvgPrices(listDecorated);
        addPriceActionAnalysis(respDTO,timeRangeEnum);
        return respDTO;
    }

    private void addPriceActionAnalysis(AvgPriceOfCustomerMaterialsRespDTO dto, TimeRangeEnum timeRangeEnum){
        Long customerId = dto.getCustomerId();
        Long materailId = dto.getMaterialId();
        //客户id_商品id_时间范围代码
        String entryCode = customerId + "_" + materailId + "_" + timeRangeEnum.getCode();
        String value = null;
        // A failed lookup is logged and treated like a missing entry, so a lookup error does not
        // fail the query.
        try {
            value =  configEntryRepository.queryEntry(entryCode);
        }catch (Exception ex){
            logger.error(ex.getMessage(), ex);
        }
        // Fallback text used when no note is configured for the key.
        String priceDesc = "暂无调价说明";
        if( value != null){
            dto.setPriceActionAnalysis(value);
        }else {
            dto.setPriceActionAnalysis(priceDesc);
        }
    }

    /**
     * 清除指定日期区间的均价并重新统计，成功或失败时更新任务状态。
     * @param fid
     * @param beginbizDate
     * @param endBizDate
     */
    @Override
    public void clearAndStatisticsDailyAvgPriceOfCustomerMaterials(Long fid, Date beginbizDate,Date endBizDate) {
        try {
            // Deleting the range first means recomputing a day replaces its averages instead of
            // adding a second set of rows.
            avgPriceOfCustomerMaterialsRepository.deleteCertainDate(beginbizDate, endBizDate);
            SupplyChainRepository supplyChainRepository = new SupplyChainRepository();
            supplyChainRepository.statisticsDailyAvgPriceOfCustomerMaterials(beginbizDate, endBizDate);
            // SUCCESS is stored with the current time and no message; an exception from the
            // delete, the statistics or this update itself lands in the catch and marks the task
            // FAILED with the exception message.
            historyAvgPriceRepository.updateEntity(fid,HistoryPriceTaskLogStatusEnum.SUCCESS.getCode(),null,new Date());
        }catch (Exception ex){
            // An exception from this update is not caught and reaches the caller.
            historyAvgPriceRepository.updateEntity(fid,HistoryPriceTaskLogStatusEnum.FAILED.getCode(),ex.getMessage(),new Date());
        }
    }

    @Override
    public void statisticsDailyAvgPriceOfCustomerMaterials(Date rerunDate, Date beginbizDate,Date endBizDate) {
        // Only a rerun clears the range first; without a rerunDate, new rows are computed on top
        // of whatever already exists.
        if(null!=rerunDate){
            avgPriceOfCustomerMaterialsRepository.deleteCertainDate(beginbizDate, endBizDate);
        }
        supplyChainRepository.statisticsDailyAvgPriceOfCustomerMaterials(beginbizDate, endBizDate);
    }

    /**
     * 客户-商品 历史最大均价，历史最小均价。
     * 任一不存在时返回null。
     * @param customerId
     * @param materialId
     * @return
     */
    @Override
    public MaxMinAvgPrice getMaxMinAvgPrice(Long customerId,Long materialId){
        AvgPriceCustomerMaterialsDO maxDo= avgPriceOfCustomerMaterialsRepository.getMaxAvgPrice(customerId,materialId);
        AvgPriceCustomerMaterialsDO minDo = avgPriceOfCustomerMaterialsRepository.getMinAvgPrice(customerId,materialId);
        if(null!=maxDo&&null!=minDo){
            return  new MaxMinAvgPrice(maxDo.getAvgPrice(),minDo.getAvgPrice());
        }else{
            return null;
        }
    }
    @Override
    public BigDecimal getCustomerMaterialLatestAvgPrice(Long customerId,Long materialId){
        AvgPriceCustomerMaterialsDO avgPriceCustomerMaterialsDO =  avgPriceOfCustomerMaterialsRepository.getLatestAvgPrice(customerId,materialId);
        return  avgPriceCustomerMaterialsDO==null?null:avgPriceCustomerMaterialsDO.getAvgPrice();
    }

    /**
     * 设置每日新生成的任务 为初始化
     * @param beginbizDate 开始时间含
     * @param endBizDate 结束时间 不含
     */
    @Override
    public void setNewTaskToInit(Date beginbizDate,Date endBizDate){
        StringBuilder context = new StringBuilder();
        context.append("beginbizDate=").append(beginbizDate);
        context.append("endBizDate=").append(endBizDate);
        //说明当前task执行时间，该task处理[beginBizDate, endBizDate)之间的数据.
        Date executionDate = endBizDate;
        long fid = DBServiceHelper.genGlobalLongId();
        HistoryPriceTaskLogDO historyPriceTaskLogDO = new HistoryPriceTaskLogDO(fid,executionDate,null,null, HistoryPriceTaskLogStatusEnum.INIT.getCode(),0,beginbizDate, HistoryAvgPriceTypeEnum.CUSTOMER_MATERIAL_AVG.getCode(), YesOrNoEnum.NO.getCode(),null);
        // Unlike the backfill saves below, a failure here is not caught, so no backfill happens
        // and the caller sees the exception.
        historyAvgPriceRepository.saveEntity(historyPriceTaskLogDO);
        // The backfill runs only while this count is zero; once tasks counted here exist, later
        // calls skip it.
        int historyDataTaskCount = historyAvgPriceRepository.getNumberOfHistoryDataTaskRecord(HistoryAvgPriceTypeEnum.CUSTOMER_MATERIAL_AVG);
        if(historyDataTaskCount==0){  //补齐最近一年的数据
            // Each of the 365 returned midnights becomes its own INIT task, marked with the YES
            // flag that sets it apart from the daily task above.
            List<Date> dateList = DateUtil.getLastNDaysMidnightsFromTheDayBeforeYestoday(365);
            for(int i = 0;i<dateList.size();i++){
                fid = DBServiceHelper.genGlobalLongId();
                //补历史，每天一个任务，执行时间均为本次的executionDate
                historyPriceTaskLogDO = new HistoryPriceTaskLogDO(fid,executionDate,null,null,HistoryPriceTaskLogStatusEnum.INIT.getCode(),0,dateList.get(i),HistoryAvgPriceTypeEnum.CUSTOMER_MATERIAL_AVG.getCode(),YesOrNoEnum.YES.getCode(),null);
                // A failed save is logged with the date-range context and the loop moves on, so
                // one bad day does not stop the rest of the backfill.
                try {
                    historyAvgPriceRepository.saveEntity(historyPriceTaskLogDO);
                }catch (Exception ex){
                    StringBuilder message = new StringBuilder();
                    message.append(context);
                    message.append(ex.getMessage());
                    logger.error(message.toString(), ex);
                }
            }
        }
    }

    /**
     * 执行某种类型的任务。
     */
    @Override
    public  void runTasks() {
        // Tasks are processed in the order the repository returns them.
        List<HistoryPriceTaskLogDO> list = historyAvgPriceRepository.getTasksWithStatusInit(HistoryAvgPriceTypeEnum.CUSTOMER_MATERIAL_AVG);
        // 2 * 60 * 60 * 1000 = 7,200,000 ms, which is two hours. It is checked only after each
        // task, so a long task can overrun it; the loop then stops and leaves the remaining tasks
        // INIT for the next run.
        long timeoutMillis = 2 * 60 * 60 * 1000;  //超时时间设置
        long startTime = System.currentTimeMillis();
        for(int i = 0;i<list.size();i++){
            HistoryPriceTaskLogDO taskExcuted = list.get(i);
            //状态由INIT更新为RUNNING成功后才执行
            if(historyAvgPriceRepository.updateTaskExcuteStatusInit2Running(taskExcuted.getFid())){
                Long fid = list.get(i).getFid();
                Date beginBizDate = list.get(i).getBizDate();
                // Each task covers exactly one day, from its stored business day to the next
                // midnight.
                Date endBizDate = DateUtil.getNextMidnight(beginBizDate);
                clearAndStatisticsDailyAvgPriceOfCustomerMaterials(fid,beginBizDate,endBizDate);
            }else {
                logger.warn("fid ="+taskExcuted.getFid()+" updateTaskExcuteStatusInit2Running not success,maybe ok,may has bug");
            }
            if(System.currentTimeMillis() - startTime > timeoutMillis){
                break;
            }
        }
    }

    /**
     * 1、更新长时间运行中的任务的状态为FAILED。
     * 2、为缺失的日期新增FAILED状态的任务。
     */
    @Override
    public  void recogniteZombieTasks() {
        //1、遍历长时间运行中的任务，将其设置为FAILED
        List<HistoryPriceTaskLogDO>list =  historyAvgPriceRepository.getBlockedTasks(HistoryAvgPriceTypeEnum.CUSTOMER_MATERIAL_AVG);
        // Blocked tasks become FAILED with a null message and null time, which makes them eligible
        // for rerunFailedTasks.
        for (HistoryPriceTaskLogDO taskLogDO : list) {
            historyAvgPriceRepository.updateEntity(taskLogDO.getFid(), HistoryPriceTaskLogStatusEnum.FAILED.getCode(), null, null);
        }

        //2、近三个月内缺失的日期补建为FAILED任务，以便重跑
        List<Date> dateList = historyAvgPriceRepository.getLatestThreeMonthBizDate(HistoryAvgPriceTypeEnum.CUSTOMER_MATERIAL_AVG);
        //业务需要执行的时区，写死。
        ZoneId zone = ZoneId.of("Asia/Shanghai");

        // Example: business days 1, 2 and 5 yield missing days 3 and 4; days before the earliest
        // or after the latest stored day are not added.
        List<Date> missDates = findMissingDates(dateList,zone);
        for (Date dt :missDates){
            Date bizDate = DateUtil.getMidnight(dt);
            Date executionDate = DateUtil.getNextMidnight(dt);
            long fid = DBServiceHelper.genGlobalLongId();
            // Created directly as FAILED rather than INIT, so rerunFailedTasks, which runs next in
            // the job, picks them up.
            HistoryPriceTaskLogDO historyPriceTaskLogDO = new HistoryPriceTaskLogDO(fid,executionDate,null,null,HistoryPriceTaskLogStatusEnum.FAILED.getCode(),0,bizDate,HistoryAvgPriceTypeEnum.CUSTOMER_MATERIAL_AVG.getCode(),YesOrNoEnum.NO.getCode(),null);
            try {
                historyAvgPriceRepository.saveEntity(historyPriceTaskLogDO);
            }catch (Exception ex){
                logger.error(ex.getMessage(), ex);
            }
        }

    }

    @Override
    public  void rerunFailedTasks() {
        long timeoutMillis = 2 * 60 * 60 * 1000;  //超时时间设置
        long startTime = System.currentTimeMillis();
        // Uses the same two-hour budget as runTasks, checked after each task.
        List<HistoryPriceTaskLogDO>failedTasks =  historyAvgPriceRepository.getFailedTasks(HistoryAvgPriceTypeEnum.CUSTOMER_MATERIAL_AVG);
        for (HistoryPriceTaskLogDO taskLogDO : failedTasks) {
            // A task whose FAILED-to-RUNNING switch is not reported as done is skipped without
            // logging.
            if(historyAvgPriceRepository.updateTaskExcuteStatusFailed2Running(taskLogDO.getFid())){
                clearAndStatisticsDailyAvgPriceOfCustomerMaterials(taskLogDO.getFid(),taskLogDO.getBizDate(),DateUtil.getNextMidnight(taskLogDO.getBizDate()));
            }
            if(System.currentTimeMillis() - startTime > timeoutMillis){
                break;
            }
        }
    }

    @Override
    public void rerunTaskByCertainDay(Date beginbizDate,Date endBizDate){
        // An existing task for beginbizDate is reused whatever its status, and it is not switched
        // to RUNNING before the recompute.
        HistoryPriceTaskLogDO historyPriceTaskLogDO = historyAvgPriceRepository.getTask(beginbizDate, HistoryAvgPriceTypeEnum.CUSTOMER_MATERIAL_AVG.getCode());
        if(historyPriceTaskLogDO==null){
            long fid = DBServiceHelper.genGlobalLongId();
            // A missing task is created as INIT with the current time set, then computed at once
            // below rather than waiting for runTasks.
            historyPriceTaskLogDO = new HistoryPriceTaskLogDO(fid, endBizDate,new Date(), null, HistoryPriceTaskLogStatusEnum.INIT.getCode(), 0, beginbizDate, HistoryAvgPriceTypeEnum.CUSTOMER_MATERIAL_AVG.getCode(),YesOrNoEnum.NO.getCode(),null);
            historyAvgPriceRepository.saveEntity(historyPriceTaskLogDO);
        }
        clearAndStatisticsDailyAvgPriceOfCustomerMaterials(historyPriceTaskLogDO.getFid(), beginbizDate, endBizDate);
    }

    private List<Date> findMissingDates(List<Date> inputDates, ZoneId zoneId) {
        // Null or empty input gives no missing days, so the gap step of recogniteZombieTasks adds
        // nothing when the window has no tasks.
        if (inputDates == null || inputDates.isEmpty()) {
            return Collections.emptyList();
        }

        // 1. 转换为LocalDate并排序，确定核心集合
        List<LocalDate> sortedDates = inputDates.stream()
                .map(date -> date.toInstant().atZone(zoneId).toLocalDate())
                .sorted()
                .collect(Collectors.toList());

        // 2. 确定时间边界与快速查找集合
        LocalDate startDate = sortedDates.get(0);
        LocalDate endDate = sortedDates.get(sortedDates.size() - 1);
        // The set gives constant-time lookups and collapses duplicates, including two timestamps
        // that fall on the same zone day.
        Set<LocalDate> existingDateSet = new HashSet<>(sortedDates);

        // 3. 遍历边界，处理间隙
        List<LocalDate> missingLocalDates = new ArrayList<>();
        for (LocalDate currentDate = startDate; !currentDate.isAfter(endDate); currentDate = currentDate.plusDays(1)) {
            if (!existingDateSet.contains(currentDate)) {
                missingLocalDates.add(currentDate);
            }
        }

        // 4. 转换回 java.util.Date
        return missingLocalDates.stream()
                .map(ld -> Date.from(ld.atStartOfDay(zoneId).toInstant()))
                .collect(Collectors.toList());
    }

    //装饰返回结果，使时间范围内每天都有价格
    private  List<AvgPriceOfCustomerMaterialsRespDTO.DateAvgPrice>  decorateResponse(int decorateDays,List<AvgPriceOfCustomerMaterialsRespDTO.DateAvgPrice> list, Long customerId,Long materialId){
        //1. 最近decorateDays天每天的日期
        List<Date> dateList = DateUtil.getLastNDaysMidnights(decorateDays);

        // Assumes DateUtil returns at least one date, because targetList.get(0) is read below.
        List<AvgPriceOfCustomerMaterialsRespDTO.DateAvgPrice> targetList = new ArrayList<>(decorateDays);
        for(int i = 0;i<dateList.size();i++){
            //初始价格为0，scale为0，可与BigDecimal.ZERO用equals比较
            targetList.add(new  AvgPriceOfCustomerMaterialsRespDTO.DateAvgPrice(dateList.get(i),  new BigDecimal(0)));
        }
        //2、将查询到的价格合并到目标列表中
        //key是日期，value是价格
        Map<Date,BigDecimal> dateToPriceMap = new HashMap<>(16);
        // When several rows share a day, only the last one is kept. Keys match by Date.equals, so
        // a stored business date is merged only if it equals one of these midnights to the
        // millisecond.
        for (AvgPriceOfCustomerMaterialsRespDTO.DateAvgPrice item : list) {
            dateToPriceMap.put(item.getBizDate(),item.getAvgPrice());
        }

        for (AvgPriceOfCustomerMaterialsRespDTO.DateAvgPrice item : targetList) {
            BigDecimal priceFromList2 = dateToPriceMap.get(item.getBizDate());
            if(priceFromList2 != null){
                item.setAvgPrice(priceFromList2);
            }
        }
        // --- 首项为0时，取该日之前最近的均价
        AvgPriceOfCustomerMaterialsRespDTO.DateAvgPrice firstElem = targetList.get(0);
        // BigDecimal.equals also compares scale, so only a zero with scale 0 counts as missing;
        // the placeholders qualify, but a stored 0.00 would be kept as a price.
        if(firstElem.getAvgPrice().equals(BigDecimal.ZERO)){
            // Seeds the first day from an average stored before the window. If none exists, it
            // stays zero, and so do the following days until a real price appears.
            AvgPriceCustomerMaterialsDO avgPriceObj = avgPriceOfCustomerMaterialsRepository.queryAvgPriceBeforeSomeDay(firstElem.getBizDate(),customerId,materialId);
            if (avgPriceObj!=null){
                firstElem.setAvgPrice(avgPriceObj.getAvgPrice());
            }
        }
        //3、为0的项设置为前一个数值
        fillZeroPricesOptimized(targetList);
        return targetList;
    }

    /**
     * 将价格为0的项设置为前一项的价格。
     * @param prices
     */
    private void fillZeroPricesOptimized(List<AvgPriceOfCustomerMaterialsRespDTO.DateAvgPrice> prices) {
        if (prices == null || prices.isEmpty()) {
            return;
        }
        // Starts at index 1 because the first entry has no predecessor. The loop reads the
        // already-filled previous entry, so zeros are carried forward through a whole run; for
        // example, prices 5, 0, 0, 7 become 5, 5, 5, 7.
        for (int i = 1; i < prices.size(); i++) {
            if (prices.get(i).getAvgPrice().equals(BigDecimal.ZERO)) {
                prices.get(i).setAvgPrice(prices.get(i - 1).getAvgPrice());
            }
        }
    }
}
