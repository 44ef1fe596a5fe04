/*
 * Stores daily average prices per customer and material. Saving goes through the entity framework
 * with a new dynamic object of ENTITY_NAME. Deleting and all reads run SQL directly on the
 * t_aiqa_avgprice_cusmats table through the "bdai" route. Each read opens a DataSet in
 * try-with-resources so it is closed on every path. No state is shared between calls.
 */
package kd.di.aiqia.business.job.repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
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
import kd.di.aiqia.business.job.bo.AvgPriceOfCustomerMaterialsBO;
import kd.di.aiqia.business.job.bo.AvgPriceOfCustomerMaterialsRespDTO;
import kd.di.aiqia.business.job.dataobject.AvgPriceCustomerMaterialsDO;
import kd.di.aiqia.common.utils.DateUtil;

public class AvgPriceOfCustomerMaterialsRepositoryImpl implements AvgPriceOfCustomerMaterialsRepository {
    private static final Log logger = LogFactory.getLog(AvgPriceOfCustomerMaterialsRepositoryImpl.class);

    /**
     * Used only by save; every other method names the table directly in its SQL.
     */
    final static String ENTITY_NAME = "aiqa_avgprice_cusmats";

    static AvgPriceOfCustomerMaterialsRepositoryImpl avgPriceOfCustomerMaterialsRepository = null;

    public AvgPriceOfCustomerMaterialsRepositoryImpl() {

    }

    @Override
    public void save(AvgPriceOfCustomerMaterialsBO src) {
        // The new object takes the entity's defaults; only the four business fields are set here
        // before a single-element save.
        DynamicObject avgPriceCusMaterials = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);

        avgPriceCusMaterials.set("bizdate", src.getBizDate());
        avgPriceCusMaterials.set("customerid", src.getCustomerId());
        avgPriceCusMaterials.set("materialid", src.getMaterialId());
        avgPriceCusMaterials.set("priceandtaxavg", src.getPriceAndTaxAvg());

        SaveServiceHelper.save(new DynamicObject[]{avgPriceCusMaterials});
    }

    @Override
    public void deleteCertainDate(Date beginbizDate, Date endBizDate) {
        // Half-open range: a row dated exactly endBizDate is kept, so back-to-back calls with
        // adjacent ranges never delete the same date twice.
        String sql = "delete from t_aiqa_avgprice_cusmats where fbiz_date >=? and fbiz_date< ?";

        SqlBuilder qBuilder = new SqlBuilder();

        qBuilder.append(sql, beginbizDate, endBizDate);
        DB.update(DBRoute.of("bdai"), qBuilder);
    }

    @Override
    public List<AvgPriceCustomerMaterialsDO> queryAvgPriceOfCustomerMaterials(int daysBefore,
                                                                              Long customerId, Long materialId) {
        AvgPriceOfCustomerMaterialsRespDTO respDTO = new AvgPriceOfCustomerMaterialsRespDTO();
        respDTO.setCustomerId(customerId);
        respDTO.setMaterialId(materialId);

        // The lower bound comes from DateUtil.getLastNDateMidnight(daysBefore). The upper bound is
        // exclusive, so rows at or after the getMidnightOfToday value are not returned.
        Date todayMidnight  = DateUtil.getMidnightOfToday();
        Date lastDaysMidnight = DateUtil.getLastNDateMidnight(daysBefore);

        SqlBuilder qBuilder = new SqlBuilder();
        String sql = "select  fbiz_date,fprice_and_tax_avg,fcreatetime from t_aiqa_avgprice_cusmats " +
                "where fbiz_date>= ? and fbiz_date < ? and " +
                "fcustomer_id=? and fmaterial_id=?  order by fbiz_date asc ";
        // Parameters bind in the order of the placeholders: lower bound, upper bound, customer,
        // material.
        qBuilder.append(sql, lastDaysMidnight, todayMidnight, customerId, materialId);

        List<AvgPriceCustomerMaterialsDO> list = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet(
                this.getClass().getName(), DBRoute.of("bdai"), qBuilder)) {
            Iterator<Row> iterator = dataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                // Customer and material ids come from the arguments, not from the row; rows arrive
                // oldest business date first.
                list.add(new AvgPriceCustomerMaterialsDO(customerId, materialId,
                        row.getDate("fbiz_date"), row.getBigDecimal("fprice_and_tax_avg"),row.getDate("fcreatetime")));
            }
            // Returns an empty list, never null, when nothing matches.
            return list;

        }
    }

    @Override
    public AvgPriceCustomerMaterialsDO getMinAvgPrice(Long customerId, Long materialId) {

        SqlBuilder qBuilder = new SqlBuilder();
        // An aggregate with no GROUP BY yields one row even when nothing matches, with a null
        // value. In that case the method returns an object whose avgPrice is null rather than
        // returning null. Only the avgPrice field of the returned object is set.
        String sql = "select  min(fprice_and_tax_avg) as minprice  from t_aiqa_avgprice_cusmats " +
                "where  fcustomer_id=? and fmaterial_id=?  ";
        qBuilder.append(sql, customerId, materialId);
        try (DataSet dataSet = DB.queryDataSet(
                this.getClass().getName(), DBRoute.of("bdai"), qBuilder)) {
            Iterator<Row> iterator = dataSet.iterator();
            // The warning and null return below are reached only if the DataSet yields no row at
            // all.
            if (iterator.hasNext()) {
                Row row = iterator.next();
                AvgPriceCustomerMaterialsDO obj = new AvgPriceCustomerMaterialsDO();
                obj.setAvgPrice(row.getBigDecimal("minprice"));
                return obj;
            }
        }

        logger.warn("getMinAvgPrice return null, is not data in t_aiqa_avgprice_cusmats?");
        return null;
    }

    @Override
    public AvgPriceCustomerMaterialsDO getMaxAvgPrice(Long customerId, Long materialId) {

        SqlBuilder qBuilder = new SqlBuilder();
        // Mirrors getMinAvgPrice: when no rows match, the result is an object with a null avgPrice
        // rather than null.
        String sql = "select  max(fprice_and_tax_avg) as maxprice  from t_aiqa_avgprice_cusmats " +
                "where  fcustomer_id=? and fmaterial_id=?  ";
        qBuilder.append(sql, customerId, materialId);
        try (DataSet dataSet = DB.queryDataSet(
                this.getClass().getName(), DBRoute.of("bdai"), qBuilder)) {
            Iterator<Row> iterator = dataSet.iterator();
            if (iterator.hasNext()) {
                Row row = iterator.next();
                AvgPriceCustomerMaterialsDO obj = new AvgPriceCustomerMaterialsDO();
                obj.setAvgPrice(row.getBigDecimal("maxprice"));
                return obj;
            }
        }

        logger.warn("getMaxAvgPrice return null, is not data in t_aiqa_avgprice_cusmats?");
        return null;
    }

    @Override
    public AvgPriceCustomerMaterialsDO getLatestAvgPrice(Long customerId, Long materialId) {

        SqlBuilder qBuilder = new SqlBuilder();
        // TOP 1 with a descending business-date order picks the newest row. If two rows share that
        // date, which one is returned is not fixed by the query.
        String sql = "select TOP 1 fprice_and_tax_avg from t_aiqa_avgprice_cusmats " +
                "where fcustomer_id=? and fmaterial_id=? order by fbiz_date desc";
        qBuilder.append(sql, customerId, materialId);
        try (DataSet dataSet = DB.queryDataSet(
                this.getClass().getName(), DBRoute.of("bdai"), qBuilder)) {
            Iterator<Row> iterator = dataSet.iterator();
            // Unlike the aggregates, this query returns no row when nothing matches, so the
            // warning and null return do apply here.
            if (iterator.hasNext()) {
                Row row = iterator.next();
                AvgPriceCustomerMaterialsDO obj = new AvgPriceCustomerMaterialsDO();
                obj.setAvgPrice(row.getBigDecimal("fprice_and_tax_avg"));
                return obj;
            }
        }

        logger.warn("getLatestAvgPrice return null, not data in t_aiqa_avgprice_cusmats?");
        return null;
    }


    @Override
    public AvgPriceCustomerMaterialsDO queryAvgPriceBeforeSomeDay(Date before, Long customerId, Long materialId) {

        SqlBuilder qBuilder = new SqlBuilder();
        // Takes the newest row strictly before the given date; a row dated exactly on before is
        // skipped.
        String sql = "select top 1 fbiz_date,fprice_and_tax_avg,fcreatetime from t_aiqa_avgprice_cusmats " +
                "where fbiz_date < ? and " +
                "fcustomer_id=? and fmaterial_id=?  order by fbiz_date desc ";
        qBuilder.append(sql, before, customerId, materialId);

        try (DataSet dataSet = DB.queryDataSet(
                this.getClass().getName(), DBRoute.of("bdai"), qBuilder)) {
            Iterator<Row> iterator = dataSet.iterator();
            // Returns null without logging when no earlier row exists.
            if (!iterator.hasNext()) {
                return null;
            }
            Row row = iterator.next();
            // Unlike getLatestAvgPrice, this fills the business date and creation time as well as
            // the price.
            return new AvgPriceCustomerMaterialsDO(customerId, materialId,
                    row.getDate("fbiz_date"), row.getBigDecimal("fprice_and_tax_avg"),row.getDate("fcreatetime"));

        }
    }
}
