// Stand-in for the host platform's flat query service (not the real platform): rows of the selected fields, read from the H2 tables.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;

/**
 * Each row is a plain object whose properties are the select items, named by their alias or by the path as written
 * ("baseunit.name"); a reference named alone gives the referenced id; "*" gives every header property. Selecting,
 * filtering or ordering by "entryentity.x" gives one row per entry row, header fields repeated.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(queryRows(entityName, selectFields, filters, orderBy));
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = queryRows(entityName, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * This stub ignores the algoKey argument, while the platform's version uses it to label the
     * data set it builds; here the rows are built in full and wrapped in a data set.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(queryRows(entityName, selectFields, filters, orderBy));
    }

    private static List<DynamicObject> queryRows(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectType type = DynamicObjectType.of(entityName);
        DynamicObjectType entryType = type.getEntryType();
        List<String[]> items = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if ("*".equals(parts[0])) {
                for (String column : type.getColumns()) {
                    items.add(new String[]{type.getProperty(column), type.getProperty(column)});
                }
            } else if (!parts[0].isEmpty()) {
                items.add(new String[]{parts[0], parts[parts.length - 1]});
            }
        }
        boolean[] entryFilter = {false};
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                filter.build(leaf -> {
                    entryFilter[0] |= mentionsEntry(leaf.getProperty());
                    return "";
                });
            }
        }
        boolean joined = entryType != null && (entryFilter[0] || mentionsEntry(selectFields) || mentionsEntry(orderBy));
        SqlBuilder sql = new SqlBuilder().append("select " + BusinessDataServiceHelper.columnList(type, "h", "")
                + (joined ? ", " + BusinessDataServiceHelper.columnList(entryType, "e", "e_") + " from " + type.getTable()
                + " h inner join " + entryType.getTable() + " e on e.fid = h.fid" : " from " + type.getTable() + " h"));
        BusinessDataServiceHelper.where(sql, type, filters, joined);
        sql.append(" order by " + BusinessDataServiceHelper.orderBy(type, orderBy, joined));
        Map<String, DynamicObject> references = new HashMap<>();
        List<DynamicObject> result = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet(QueryServiceHelper.class.getName(), DBRoute.of("bdai"), sql)) {
            for (Row row : rows) {
                DynamicObject header = BusinessDataServiceHelper.toObject(type, row, "", null);
                DynamicObject entry = joined ? BusinessDataServiceHelper.toObject(entryType, row, "e_", null) : null;
                DynamicObject flat = new DynamicObject();
                for (String[] item : items) {
                    flat.set(item[1], value(type, header, entry, item[0], references));
                }
                result.add(flat);
            }
        }
        return result;
    }

    private static boolean mentionsEntry(String text) {
        return text != null && text.toLowerCase(Locale.ROOT).replace(" ", "").contains("entryentity.");
    }

    /**
     * The value of a select path on a header (and its entry row); references along the path are loaded once per query.
     */
    private static Object value(DynamicObjectType type, DynamicObject object, DynamicObject entry, String path, Map<String, DynamicObject> references) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        if (dot > 0 && entry != null && "entryentity".equals(DynamicObjectType.norm(head))) {
            return value(type.getEntryType(), entry, null, path.substring(dot + 1), references);
        }
        String entity = type.getRefEntity(head);
        if (type.getColumn(head) == null || dot > 0 && entity == null) {
            throw new IllegalArgumentException("Unknown property " + path + " of entity " + type.getName());
        }
        if (dot < 0 || "id".equals(DynamicObjectType.norm(path.substring(dot + 1)))) {
            return object.get(head);
        }
        DynamicObject reference = BusinessDataServiceHelper.reference(entity, object.get(head), references);
        if (reference == null) {
            return null;
        }
        String rest = path.substring(dot + 1);
        return reference.getDataEntityType() == null ? reference.get(rest) : value(reference.getDataEntityType(), reference, null, rest, references);
    }
}
