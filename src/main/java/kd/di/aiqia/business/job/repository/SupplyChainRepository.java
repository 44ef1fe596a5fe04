/*
 * Averages fpriceandtax per customer and material over sales order lines whose order business date
 * falls in [begin, end), limited to settlement currency id 1 and bill status 'C'. The query reads
 * the "scm" route in pages of 2000 grouped rows. Each result is handed to the average-price
 * repository, stamped with the begin date, until a page comes back short.
 */
package kd.di.aiqia.business.job.repository;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.di.aiqia.business.job.bo.AvgPriceOfCustomerMaterialsBO;
import kd.di.aiqia.business.login.QuotationAstAuthentication;

public class SupplyChainRepository {
    private static final Log logger = LogFactory.getLog(QuotationAstAuthentication.class);

    private AvgPriceOfCustomerMaterialsRepository avgPriceOfCustomerMaterialsRepository =
        new AvgPriceOfCustomerMaterialsRepositoryImpl();

    public void statisticsDailyAvgPriceOfCustomerMaterials(Date beginbizDate, Date endBizDate) {

        // 定义每页的记录数
        boolean hasMoreData = true;
        // Page size also serves as the stop test: a full page means another query is issued.
        int pageSize = 2000;
        // Holds the count of grouped rows already consumed and is advanced by pageSize, giving 0,
        // 2000, 4000 and so on, not a page index.
        int pageNumber = 0;

        // The order by on customer and material gives the groups a fixed order, so consecutive
        // offsets neither repeat nor skip a group.
        while (hasMoreData) {
            // 构建分页查询 SQL
            String sql =
                "select top ${pageSize},${pageNumber}  so.fcustomerid, sod.fmaterialid,avg(sod.fpriceandtax) as avg_price from t_sm_salorder so inner "
                    + " join t_sm_salorderentry sod  " + " on  sod.fid = so.fid "
                    + "where so.fbizdate >=? and so.fbizdate < ? " + "and so.fsettlecurrencyid=1 "
                    + "and so.fbillstatus='C' " + "group by so.fcustomerid, sod.fmaterialid order by so.fcustomerid, sod.fmaterialid";

            // 替换分页参数
            sql = sql.replace("${pageSize}", pageSize + "").replace("${pageNumber}", pageNumber + "");

            SqlBuilder qBuilder = new SqlBuilder();

            // Only the two dates are bound; the page values are spliced into the SQL text as
            // integers.
            qBuilder.append(sql, new Object[] {beginbizDate, endBizDate});
            try (DataSet dataSet =
                DB.queryDataSet(this.getClass().getName(), DBRoute.of("scm"), qBuilder)) {
                int count = 0;
                for (Row row : dataSet) {
                    count += 1;
                    Long customerId = row.getLong("fcustomerid");
                    Long materialId = row.getLong("fmaterialid");
                    BigDecimal avgPrice = row.getBigDecimal("avg_price");

                    AvgPriceOfCustomerMaterialsBO bo =
                        new AvgPriceOfCustomerMaterialsBO(beginbizDate, customerId, materialId, avgPrice);

                    // A failed save is logged and the loop goes on, so a run can leave some
                    // customer-material averages unsaved.
                    try {
                        avgPriceOfCustomerMaterialsRepository.save(bo);
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                    }
                }

                // With 1999 or fewer rows the loop stops, and with exactly 2000 the offset
                // advances. A total of exactly 4000 groups therefore costs a third query that
                // returns 0 rows.
                if (count < pageSize) {
                    hasMoreData = false;
                } else if (count == pageSize) {
                    hasMoreData = true;
                    pageNumber = pageNumber + pageSize;
                } else {
                    throw new RuntimeException("error data, count should not larger than pagenumber");
                }
            }
        }
    }
}
