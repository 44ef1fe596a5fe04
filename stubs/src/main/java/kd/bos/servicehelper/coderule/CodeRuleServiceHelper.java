// Stand-in for the host platform's code rules (not the real platform): numbers "<PREFIX>-0001", increasing per entity.
package kd.bos.servicehelper.coderule;

import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.H2Host;
import kd.bos.db.SqlBuilder;

/**
 * The prefix is the entity name after its first '_' in upper case (aiqa_prequote gives PREQUOTE-0001, PREQUOTE-0002,
 * ...; aiqa_synclog SYNCLOG-0001), except bd_customer, which gives CUS-0001 like the seed data. The counter is a database
 * sequence (so a new database starts it again) and continues after the highest number already stored in billno
 * (or number).
 */
public class CodeRuleServiceHelper {

    private static final String ALGO_KEY = CodeRuleServiceHelper.class.getName();
    private static final DBRoute ROUTE = DBRoute.of("bdai");
    private static final Map<String, String> PREFIXES = Map.of("bd_customer", "CUS");

    public static CodeRuleInfo getCodeRule(String entityName, DynamicObject object, String orgId) {
        return new CodeRuleInfo(entityName);
    }

    public static String getNumber(CodeRuleInfo rule, DynamicObject object) {
        String entity = rule == null ? object.getDataEntityType().getName() : rule.getEntityName();
        DynamicObjectType type = DynamicObjectType.of(entity);
        String prefix = PREFIXES.getOrDefault(type.getName(), type.getName().substring(type.getName().indexOf('_') + 1).toUpperCase(Locale.ROOT)) + "-";
        String column = type.getColumn("billno") != null ? type.getColumn("billno") : type.getColumn("number");
        String sequence = "seq_coderule_" + type.getName().replaceAll("\\W", "_");
        synchronized (H2Host.class) {
            long stored = 0L;
            if (column != null) {
                SqlBuilder sql = new SqlBuilder().append("select " + column + " as fcode from " + type.getTable() + " where " + column + " like ?", prefix + "%");
                try (DataSet numbers = DB.queryDataSet(ALGO_KEY, ROUTE, sql)) {
                    for (Row row : numbers) {
                        String suffix = row.getString("fcode").substring(prefix.length());
                        stored = suffix.matches("\\d{1,18}") ? Math.max(stored, Long.parseLong(suffix)) : stored;
                    }
                }
            }
            DB.update(ROUTE, new SqlBuilder().append("create sequence if not exists " + sequence));
            long next;
            try (DataSet value = DB.queryDataSet(ALGO_KEY, ROUTE, new SqlBuilder().append("select next value for " + sequence + " as fnext"))) {
                next = value.next().getLong("fnext");
            }
            if (next <= stored) {
                next = stored + 1;
                DB.update(ROUTE, new SqlBuilder().append("alter sequence " + sequence + " restart with " + (next + 1)));
            }
            return prefix + String.format("%04d", next);
        }
    }
}
