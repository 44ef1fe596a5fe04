// Stand-in for the host platform's ORM loader (not the real platform): loads entity objects from the H2 tables, with entries and references.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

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
 * Loads always read every property, the "entryentity" rows in seq order and each reference as an object of the
 * referenced entity (whose own references stay ids, resolved when read). The "FromCache" loaders read the database too.
 */
public class BusinessDataServiceHelper {

    private static final String ALGO_KEY = BusinessDataServiceHelper.class.getName();
    private static final DBRoute ROUTE = DBRoute.of("bdai");
    private static final List<String> COMPARISONS = Arrays.asList("=", "!=", "<>", ">", ">=", "<", "<=");

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(DynamicObjectType.of(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        long id = pk == null ? 0L : new BigDecimal(pk.toString().trim()).longValue();
        return id == 0L ? null : loadSingle(entityName, new QFilter("id", "=", id).toArray());
    }

    /**
     * The selectProperties argument is ignored here, so every property is loaded, whereas the
     * platform loads only the listed properties.
     */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> objects = loadObjects(entityName, filters, null, 0, 1, true);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    /**
     * The selectProperties argument is ignored here too; the platform fills in only the listed
     * properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, 0, 0);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, 0, 0);
    }

    /**
     * pageIndex counts from 0; a pageSize of 0 or less reads all rows.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        int start = Math.max(pageIndex, 0) * Math.max(pageSize, 0);
        return loadObjects(entityName, filters, orderBy, start, pageSize, true).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (DynamicObject object : loadObjects(entityName, filters, null, 0, 0, true)) {
            byPk.put(object.getPkValue(), object);
        }
        return byPk;
    }

    /**
     * Loads the headers; when {@code full}, also their entries and their references as objects.
     */
    static List<DynamicObject> loadObjects(String entityName, QFilter[] filters, String orderBy, int start, int count, boolean full) {
        DynamicObjectType type = DynamicObjectType.of(entityName);
        SqlBuilder sql = new SqlBuilder().append("select " + columnList(type, "h", "") + " from " + type.getTable() + " h");
        where(sql, type, filters, false);
        sql.append(" order by " + orderBy(type, orderBy, false));
        if (count > 0) {
            sql.append(" limit " + count + " offset " + start);
        }
        Map<String, DynamicObject> references = full ? new HashMap<>() : null;
        List<DynamicObject> objects = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet(ALGO_KEY, ROUTE, sql)) {
            for (Row row : rows) {
                objects.add(toObject(type, row, "", references));
            }
        }
        if (full && type.getEntryType() != null && !objects.isEmpty()) {
            loadEntries(type.getEntryType(), objects, references);
        }
        objects.forEach(DynamicObject::markStored);
        return objects;
    }

    private static void loadEntries(DynamicObjectType entryType, List<DynamicObject> headers, Map<String, DynamicObject> references) {
        Map<Long, DynamicObjectCollection> byParent = new HashMap<>();
        StringJoiner marks = new StringJoiner(", ");
        for (DynamicObject header : headers) {
            DynamicObjectCollection rows = new DynamicObjectCollection(entryType);
            header.set("entryentity", rows);
            byParent.put(header.getLong("id"), rows);
            marks.add("?");
        }
        SqlBuilder sql = new SqlBuilder().append("select e.fid as h_fid, " + columnList(entryType, "e", "") + " from "
                + entryType.getTable() + " e where e.fid in (" + marks + ") order by e.fid, e.fseq, e.fentryid", byParent.keySet().toArray());
        try (DataSet rows = DB.queryDataSet(ALGO_KEY, ROUTE, sql)) {
            for (Row row : rows) {
                byParent.get(row.getLong("h_fid")).add(toObject(entryType, row, "", references));
            }
        }
    }

    /**
     * One object from a row; with {@code references}, reference columns become objects (shared per load).
     */
    static DynamicObject toObject(DynamicObjectType type, Row row, String prefix, Map<String, DynamicObject> references) {
        DynamicObject object = new DynamicObject(type);
        for (String column : type.getColumns()) {
            String property = type.getProperty(column);
            String entity = type.getRefEntity(property);
            Object value = row.get(prefix + column);
            if (value == null && type.isText(column)) {
                value = "";
            }
            object.set(property, references == null || entity == null ? value : reference(entity, value, references));
        }
        return object;
    }

    /**
     * The referenced object, its own references left as ids; an id missing from the referenced table gives an object
     * holding only that id.
     */
    static DynamicObject reference(String entity, Object id, Map<String, DynamicObject> references) {
        long pk = id == null ? 0L : new BigDecimal(id.toString().trim()).longValue();
        if (pk == 0L) {
            return null;
        }
        String key = entity + "#" + pk;
        DynamicObject object = references.get(key);
        if (object == null) {
            DynamicObjectType type = DynamicObjectType.find(entity);
            List<DynamicObject> found = type == null ? Collections.emptyList()
                    : loadObjects(entity, new QFilter("id", "=", pk).toArray(), null, 0, 1, false);
            object = found.isEmpty() ? new DynamicObject(type) : found.get(0);
            if (found.isEmpty()) {
                object.set("id", pk);
            }
            references.put(key, object);
        }
        return object;
    }

    static String columnList(DynamicObjectType type, String alias, String labelPrefix) {
        StringJoiner list = new StringJoiner(", ");
        for (String column : type.getColumns()) {
            list.add(alias + "." + column + (labelPrefix.isEmpty() ? "" : " as " + labelPrefix + column));
        }
        return list.toString();
    }

    /**
     * Appends the filters, ANDed. Entry paths ("entryentity.deal") use alias e: the joined entry rows when
     * {@code joined}, else an EXISTS over the header's entry rows.
     */
    static void where(SqlBuilder sql, DynamicObjectType type, QFilter[] filters, boolean joined) {
        String glue = " where ";
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                List<Object> params = new ArrayList<>();
                String condition = filter.build(leaf -> condition(type, leaf, params, joined));
                sql.append(glue + "(" + condition + ")", params.toArray());
                glue = " and ";
            }
        }
    }

    private static String condition(DynamicObjectType type, QFilter filter, List<Object> params, boolean joined) {
        String[] target = column(type, filter.getProperty());
        DynamicObjectType owner = "e".equals(target[0]) ? type.getEntryType() : type;
        String column = target[0] + "." + target[1];
        String cp = filter.getCP().trim().toLowerCase(Locale.ROOT);
        Object value = filter.getValue();
        String sql;
        if ("in".equals(cp) || "not in".equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            StringJoiner marks = new StringJoiner(", ", column + " " + cp + " (", ")");
            for (Object item : values) {
                marks.add("?");
                params.add(owner.toColumnValue(target[1], item));
            }
            sql = values.isEmpty() ? ("in".equals(cp) ? "1 = 0" : "1 = 1") : marks.toString();
        } else if ("like".equals(cp) || "ftlike".equals(cp) || "not like".equals(cp)) {
            sql = column + ("not like".equals(cp) ? " not like ?" : " like ?");
            params.add(String.valueOf(value));
        } else if (COMPARISONS.contains(cp)) {
            Object converted = owner.toColumnValue(target[1], value);
            if (converted == null) {
                sql = column + ("=".equals(cp) ? " is null" : " is not null");
            } else {
                params.add(converted);
                boolean zero = "=".equals(cp) && converted instanceof Number && new BigDecimal(converted.toString()).signum() == 0;
                // A number or reference compared with 0 also matches an empty (null) value.
                sql = zero ? "(" + column + " = ? or " + column + " is null)" : column + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
            }
        } else {
            throw new IllegalArgumentException("Unsupported QFilter operator " + filter.getCP());
        }
        return "e".equals(target[0]) && !joined
                ? "exists (select 1 from " + owner.getTable() + " e where e.fid = h.fid and " + sql + ")" : sql;
    }

    /**
     * {alias, column} of a filter or order path: "x", "ref.id" (the reference column) or "entryentity.x".
     */
    static String[] column(DynamicObjectType type, String path) {
        String alias = "h";
        DynamicObjectType owner = type;
        String property = path.trim();
        int dot = property.indexOf('.');
        if (dot > 0 && type.getEntryType() != null && "entryentity".equals(DynamicObjectType.norm(property.substring(0, dot)))) {
            alias = "e";
            owner = type.getEntryType();
            property = property.substring(dot + 1);
            dot = property.indexOf('.');
        }
        if (dot > 0 && "id".equals(DynamicObjectType.norm(property.substring(dot + 1))) && owner.getRefEntity(property.substring(0, dot)) != null) {
            property = property.substring(0, dot);
        }
        String column = owner.getColumn(property);
        if (column == null) {
            throw new IllegalArgumentException("Unknown property " + path + " of entity " + type.getName());
        }
        return new String[]{alias, column};
    }

    /**
     * ORDER BY for "a desc, entryentity.seq asc", then by id (and entry seq) so equal keys keep a fixed order.
     */
    static String orderBy(DynamicObjectType type, String orderBy, boolean joined) {
        StringJoiner order = new StringJoiner(", ");
        for (String item : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                String[] target = column(type, parts[0]);
                if (joined || "h".equals(target[0])) {
                    order.add(target[0] + "." + target[1] + (parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " desc" : " asc"));
                }
            }
        }
        order.add("h.fid");
        if (joined) {
            order.add("e.fseq");
        }
        return order.toString();
    }
}
