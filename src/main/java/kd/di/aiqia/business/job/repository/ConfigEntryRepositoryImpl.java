/*
 * Reads a configuration value by code from t_aiqa_config_entry through the "bdai" route. It
 * returns the first matching row's fvalue, or null with a warning when no row matches.
 */
package kd.di.aiqia.business.job.repository;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ConfigEntryRepositoryImpl implements ConfigEntryRepository {
    private static final Log logger = LogFactory.getLog(ConfigEntryRepositoryImpl.class);


    @Override
    public String queryEntry(String code) {
        SqlBuilder qBuilder = new SqlBuilder();
        String sql = "select fvalue from t_aiqa_config_entry where fcode = ? ";
        qBuilder.append(sql, code);
        try (DataSet dataSet = DB.queryDataSet(
                this.getClass().getName(), DBRoute.of("bdai"), qBuilder)) {
            Iterator<Row> iterator = dataSet.iterator();
            // If several rows share the code, only the first row the DataSet yields is used, and
            // the query sets no order.
            if (iterator.hasNext()) {
                Row row = iterator.next();
                return row.getString("fvalue");
            }
        }
        logger.warn("ConfigEntryRepositoryImpl.queryEntry return null");
        return null;
    }
}
