package kd.di.aiqia.business.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.H2Host;
import kd.bos.exception.KDException;
import kd.di.aiqia.business.job.repository.HistoryPriceTaskLogRepositoryImpl;
import kd.di.aiqia.common.utils.DateUtil;

class AvgPriceOfCustomerMaterialsTaskTest {

    private static final long HOUR = 3_600_000L;

    private long nextId;

    @BeforeEach
    void setUp() {
        H2Host.boot();
        nextId = 1;
    }

    @Test
    void dailyRunBackfillsAYearOnceAndAveragesApprovedCnyOrdersPerDayAndPair() throws SQLException {
        order(2001, 1, 1, "C", 3001, 10, 3002, 40);
        order(2001, 1, 1, "C", 3001, 12);
        order(2002, 1, 1, "C", 3002, 20);
        order(2001, 1, 1, "B", 3001, 100);
        order(2001, 1, 2, "C", 3001, 1000);
        order(2001, 3, 1, "C", 3001, 9);
        order(2002, 200, 1, "C", 3001, 15);

        run(null);
        assertEquals("{SUCCESS no=1, SUCCESS yes=365}", tasks());
        assertEquals("{1 2001 3001=11, 1 2001 3002=40, 1 2002 3002=20, 200 2002 3001=15, 3 2001 3001=9}", averages());

        run(null);
        assertEquals("{SUCCESS no=2, SUCCESS yes=365}", tasks());
        assertEquals("{1 2001 3001=11, 1 2001 3002=40, 1 2002 3002=20, 200 2002 3001=15, 3 2001 3001=9}", averages());
    }

    @Test
    void rerunOfABizDateReplacesOnlyThatDaysAverages() throws SQLException {
        long entry = order(2001, 2, 1, "C", 3001, 10);
        order(2001, 1, 1, "C", 3001, 30);
        String bizDate = bizDate(2, 15);

        run(bizDate);
        assertEquals("{2 2001 3001=10}", averages());
        sql("update t_sm_salorderentry set fpriceandtax = 14 where fentryid = ?", entry);
        run(bizDate);
        assertEquals("{2 2001 3001=14}", averages());
        assertEquals("{SUCCESS no=1}", tasks());
    }

    @Test
    void malformedBizDateIsRefused() throws SQLException {
        for (String bizDate : new String[] {"2025-06-01", "2025/06/01 00:00:00.00", "yesterday"}) {
            assertThrows(KDException.class, () -> run(bizDate));
        }
        assertEquals("{}", tasks());
    }

    @Test
    void runningTaskIsMarkedFailedAfterSixWholeHoursAndThenRerun() throws SQLException {
        order(2001, 4, 1, "C", 3001, 8);
        long zombie = task(4, "RUNNING", "yes", new Date(System.currentTimeMillis() - 6 * HOUR - 5_000));
        long young = task(5, "RUNNING", "yes", new Date(System.currentTimeMillis() - 6 * HOUR + 60_000));
        AvgPriceOfCustomerMaterialsServiceImpl service = new AvgPriceOfCustomerMaterialsServiceImpl();

        service.recogniteZombieTasks();
        assertEquals("FAILED", status(zombie));
        assertEquals("RUNNING", status(young));

        service.rerunFailedTasks();
        assertEquals("SUCCESS", status(zombie));
        assertEquals("{4 2001 3001=8}", averages());
    }

    @Test
    void finishedOrFailedTaskKeepsTheMessageAndEndTimeItIsGiven() throws SQLException {
        Timestamp end = new Timestamp(System.currentTimeMillis() - HOUR);
        run(bizDate(2, 0));
        long failed = task(3, "RUNNING", "no", new Date());
        new HistoryPriceTaskLogRepositoryImpl().updateEntity(failed, "FAILED", "订单表不可用", end);
        try (ResultSet rows = H2Host.connection().createStatement().executeQuery(
                "select fexecution_status, ferror_message, fend_time from t_aiqa_his_price_task_log order by fexecution_status")) {
            rows.next();
            assertEquals("FAILED 订单表不可用 " + end, rows.getString(1) + " " + rows.getString(2) + " " + rows.getTimestamp(3));
            rows.next();
            assertEquals("SUCCESS null true", rows.getString(1) + " " + rows.getString(2) + " " + rows.getTimestamp(3).after(end));
        }
    }

    @Test
    void compareAndSetMovesOnlyInitAndFailedToRunning() throws SQLException {
        HistoryPriceTaskLogRepositoryImpl repository = new HistoryPriceTaskLogRepositoryImpl();
        long init = task(1, "INIT", "no", null);
        long failed = task(2, "FAILED", "no", null);

        assertFalse(repository.updateTaskExcuteStatusFailed2Running(init));
        assertTrue(repository.updateTaskExcuteStatusInit2Running(init));
        assertFalse(repository.updateTaskExcuteStatusInit2Running(init));
        assertFalse(repository.updateTaskExcuteStatusInit2Running(failed));
        assertTrue(repository.updateTaskExcuteStatusFailed2Running(failed));
        assertFalse(repository.updateTaskExcuteStatusFailed2Running(failed));
        assertEquals("RUNNING", status(init));
        assertEquals("RUNNING", status(failed));
        try (ResultSet rows = H2Host.connection().createStatement().executeQuery(
                "select count(*) from t_aiqa_his_price_task_log where fstart_time is not null")) {
            rows.next();
            assertEquals(2, rows.getInt(1));
        }
    }

    @Test
    void moreThanTwoThousandPairsInADayArePaged() throws SQLException {
        Timestamp time = new Timestamp(DateUtil.getLastNDateMidnight(1).getTime() + HOUR);
        try (PreparedStatement orders = H2Host.connection().prepareStatement("insert into t_sm_salorder values (?, ?, ?, 1, 'C')");
             PreparedStatement entries = H2Host.connection().prepareStatement("insert into t_sm_salorderentry values (?, ?, ?, ?)")) {
            for (int i = 0; i < 2001; i++) {
                orders.setLong(1, i);
                orders.setLong(2, 10_000 + i);
                orders.setTimestamp(3, time);
                orders.addBatch();
                entries.setLong(1, i);
                entries.setLong(2, i);
                entries.setLong(3, 3001 + i % 2);
                entries.setBigDecimal(4, BigDecimal.valueOf(i));
                entries.addBatch();
            }
            orders.executeBatch();
            entries.executeBatch();
        }
        run(bizDate(1, 0));
        assertEquals("{SUCCESS no=1}", tasks());
        try (ResultSet rows = H2Host.connection().createStatement().executeQuery("select count(*),"
                + " count(distinct fcustomer_id), sum(fprice_and_tax_avg) from t_aiqa_avgprice_cusmats")) {
            rows.next();
            assertEquals(2001, rows.getInt(1));
            assertEquals(2001, rows.getInt(2));
            assertEquals(0, BigDecimal.valueOf(2001L * 2000 / 2).compareTo(rows.getBigDecimal(3)));
        }
    }

    private void run(String bizDate) {
        Map<String, Object> params = new HashMap<>();
        if (bizDate != null) {
            params.put("bizDate", bizDate);
        }
        new AvgPriceOfCustomerMaterialsTask().execute(RequestContext.get(), params);
    }

    /** The bizDate text of the given hour, daysAgo, in the format the task reads. */
    private static String bizDate(int daysAgo, int hour) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS").format(new Date(DateUtil.getLastNDateMidnight(daysAgo).getTime() + hour * HOUR));
    }

    /** A sales order daysAgo at 10:00 (business zone) with entries of material and price pairs; returns the first entry id. */
    private long order(long customer, int daysAgo, long currency, String status, long... materialPrices) throws SQLException {
        long id = nextId++;
        sql("insert into t_sm_salorder values (?, ?, ?, ?, ?)", id, customer,
                new Timestamp(DateUtil.getLastNDateMidnight(daysAgo).getTime() + 10 * HOUR), currency, status);
        long first = nextId;
        for (int i = 0; i < materialPrices.length; i += 2) {
            sql("insert into t_sm_salorderentry values (?, ?, ?, ?)", nextId++, id, materialPrices[i], materialPrices[i + 1]);
        }
        return first;
    }

    private long task(int daysAgo, String status, String history, Date startTime) throws SQLException {
        long id = nextId++;
        sql("insert into t_aiqa_his_price_task_log (fid, fbizdate, fexecution_status, ftype, fis_history_data, fstart_time)"
                + " values (?, ?, ?, 'CUSTOMER_MATERIAL_AVG', ?, ?)", id, new Timestamp(DateUtil.getLastNDateMidnight(daysAgo).getTime()),
                status, history, startTime == null ? null : new Timestamp(startTime.getTime()));
        return id;
    }

    private String status(long fid) throws SQLException {
        return query("select fexecution_status from t_aiqa_his_price_task_log where fid = " + fid).firstKey();
    }

    /** Task counts by "status history". */
    private String tasks() throws SQLException {
        return query("select fexecution_status || ' ' || fis_history_data from t_aiqa_his_price_task_log").toString();
    }

    /** "daysAgo customer material" to the average. */
    private String averages() throws SQLException {
        Map<String, String> averages = new TreeMap<>();
        long today = DateUtil.getMidnightOfToday().getTime();
        try (ResultSet rows = H2Host.connection().createStatement().executeQuery(
                "select fbiz_date, fcustomer_id, fmaterial_id, fprice_and_tax_avg from t_aiqa_avgprice_cusmats")) {
            while (rows.next()) {
                String key = Math.round((today - rows.getTimestamp(1).getTime()) / (24.0 * HOUR)) + " " + rows.getLong(2) + " " + rows.getLong(3);
                assertEquals(null, averages.put(key, rows.getBigDecimal(4).stripTrailingZeros().toPlainString()));
            }
        }
        return averages.toString();
    }

    private TreeMap<String, Integer> query(String sql) throws SQLException {
        TreeMap<String, Integer> counts = new TreeMap<>();
        try (ResultSet rows = H2Host.connection().createStatement().executeQuery(sql)) {
            while (rows.next()) {
                counts.merge(rows.getString(1), 1, Integer::sum);
            }
        }
        return counts;
    }

    private static void sql(String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = H2Host.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            statement.executeUpdate();
        }
    }
}
