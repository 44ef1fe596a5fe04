package kd.di.aiqia.business.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.H2Host;
import kd.di.aiqia.business.job.bo.AvgPriceOfCustomerMaterialsRespDTO;
import kd.di.aiqia.business.job.vo.MaxMinAvgPrice;
import kd.di.aiqia.common.utils.DateUtil;

class AvgPriceOfCustomerMaterialsServiceImplTest {

    private final AvgPriceOfCustomerMaterialsServiceImpl service = new AvgPriceOfCustomerMaterialsServiceImpl();

    @BeforeEach
    void setUp() throws SQLException {
        H2Host.boot();
        average(100, 2001, 3001, "7");
        average(5, 2001, 3001, "8");
        average(3, 2001, 3001, "12.5");
        average(1, 2001, 3001, "11");
        average(2, 2002, 3002, "20");
        sql("insert into t_aiqa_config_entry (fcode, fvalue) values (?, ?)", "2001_3001_LAST_90_DAYS", "钢材上涨");
    }

    @Test
    void historyHasOnePricePerDayForwardFilledFromTheLatestEarlierAverage() {
        for (String code : new String[] {"LAST_90_DAYS", "LAST_7_DAYS"}) {
            AvgPriceOfCustomerMaterialsRespDTO history = service.queryAvgPriceOfCustomerMaterials(code, 2001L, 3001L);
            List<AvgPriceOfCustomerMaterialsRespDTO.DateAvgPrice> prices = history.getAvgPrices();
            assertEquals(90, prices.size());
            for (int i = 0; i < 90; i++) {
                assertEquals(DateUtil.getLastNDateMidnight(90 - i), prices.get(i).getBizDate());
            }
            assertEquals("[7, 7, 8, 8, 12.5, 12.5, 11]", tail(prices, 7));
            assertEquals("7", prices.get(0).getAvgPrice().stripTrailingZeros().toPlainString());
            assertEquals("钢材上涨", history.getPriceActionAnalysis());
        }

        AvgPriceOfCustomerMaterialsRespDTO noEarlier = service.queryAvgPriceOfCustomerMaterials("LAST_90_DAYS", 2002L, 3002L);
        assertEquals("[0, 0, 0, 0, 0, 20, 20]", tail(noEarlier.getAvgPrices(), 7));
        assertEquals("暂无调价说明", noEarlier.getPriceActionAnalysis());
    }

    @Test
    void highestLowestAndLatestAverageOfAPair() {
        MaxMinAvgPrice maxMin = service.getMaxMinAvgPrice(2001L, 3001L);
        assertEquals(0, new BigDecimal("12.5").compareTo(maxMin.getMaxAvgPrice()));
        assertEquals(0, new BigDecimal("7").compareTo(maxMin.getMinAvgPrice()));
        assertEquals(0, new BigDecimal("11").compareTo(service.getCustomerMaterialLatestAvgPrice(2001L, 3001L)));
        assertNull(service.getCustomerMaterialLatestAvgPrice(2001L, 3008L));
    }

    @Test
    void missingDaysAmongTheTaskDaysGetFailedTasksAtTheirMidnights() throws SQLException {
        for (int daysAgo : new int[] {1, 1, 2, 5, 7}) {
            sql("insert into t_aiqa_his_price_task_log (fid, fbizdate, fexecution_status, ftype, fis_history_data) values (?, ?, 'SUCCESS', 'CUSTOMER_MATERIAL_AVG', 'yes')",
                    System.nanoTime(), new Timestamp(DateUtil.getLastNDateMidnight(daysAgo).getTime()));
        }

        service.recogniteZombieTasks();

        List<String> failed = new ArrayList<>();
        try (ResultSet rows = H2Host.connection().createStatement().executeQuery("select fbizdate, fexecution_date, fis_history_data"
                + " from t_aiqa_his_price_task_log where fexecution_status = 'FAILED' order by fbizdate")) {
            while (rows.next()) {
                assertEquals(DateUtil.getNextMidnight(rows.getTimestamp(1)), new Date(rows.getTimestamp(2).getTime()));
                failed.add(rows.getTimestamp(1).getTime() + " " + rows.getString(3));
            }
        }
        List<String> expected = new ArrayList<>();
        for (int daysAgo : new int[] {6, 4, 3}) {
            expected.add(DateUtil.getLastNDateMidnight(daysAgo).getTime() + " no");
        }
        assertEquals(expected, failed);
    }

    private static String tail(List<AvgPriceOfCustomerMaterialsRespDTO.DateAvgPrice> prices, int n) {
        List<String> texts = new ArrayList<>();
        for (AvgPriceOfCustomerMaterialsRespDTO.DateAvgPrice price : prices.subList(prices.size() - n, prices.size())) {
            texts.add(price.getAvgPrice().stripTrailingZeros().toPlainString());
        }
        return texts.toString();
    }

    private static void average(int daysAgo, long customer, long material, String price) throws SQLException {
        sql("insert into t_aiqa_avgprice_cusmats (fid, fbiz_date, fcustomer_id, fmaterial_id, fprice_and_tax_avg) values (?, ?, ?, ?, ?)",
                System.nanoTime(), new Timestamp(DateUtil.getLastNDateMidnight(daysAgo).getTime()), customer, material, new BigDecimal(price));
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
