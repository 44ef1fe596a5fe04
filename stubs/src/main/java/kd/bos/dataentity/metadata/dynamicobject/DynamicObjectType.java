// Stand-in for the host platform's entity type (not the real platform): entity metadata read from the H2 tables t_<entity> and t_<entity>_entry.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.H2Host;
import kd.bos.db.SqlBuilder;

/**
 * Entity X is table t_X with pk column fid (property id); its entry collection "entryentity" is table t_X_entry with
 * fentryid (id), fid (the parent) and fseq (seq). A property matches the column whose name, less its leading 'f' and
 * all underscores, equals the property name less underscores, ignoring case. A column COMMENT names the referenced
 * entity of a reference column.
 */
public class DynamicObjectType {

    private static final Map<String, DynamicObjectType> CACHE = new HashMap<>();

    private final String name;
    private final String table;
    private final boolean entry;
    /** normalized property -> column */
    private final Map<String, String> columns = new LinkedHashMap<>();
    /** column -> property */
    private final Map<String, String> properties = new LinkedHashMap<>();
    /** column -> SQL data type */
    private final Map<String, String> dataTypes = new HashMap<>();
    /** column -> referenced entity */
    private final Map<String, String> references = new HashMap<>();
    private DynamicObjectType entryType;

    private DynamicObjectType(String name, String table, boolean entry) {
        this.name = name;
        this.table = table;
        this.entry = entry;
    }

    public String getName() {
        return name;
    }

    /** Stand-in only: the type of the entity, or an IllegalArgumentException when it has no table. */
    public static DynamicObjectType of(String entity) {
        DynamicObjectType type = find(entity);
        if (type == null) {
            throw new IllegalArgumentException("Unknown entity " + entity + ": no table t_" + entity);
        }
        return type;
    }

    /** Stand-in only: the type of the entity, or null when it has no table. */
    public static DynamicObjectType find(String entity) {
        synchronized (H2Host.class) {
            String key = entity.trim().toLowerCase(Locale.ROOT);
            if (!CACHE.containsKey(key)) {
                DynamicObjectType type = new DynamicObjectType(key, "t_" + key, false);
                DynamicObjectType entryType = new DynamicObjectType("entryentity", "t_" + key + "_entry", true);
                if (type.readColumns() && entryType.readColumns()) {
                    type.entryType = entryType;
                }
                CACHE.put(key, type.columns.isEmpty() ? null : type);
            }
            return CACHE.get(key);
        }
    }

    /** Stand-in only: forgets the cached types (the database was recreated). */
    public static void clearCache() {
        synchronized (H2Host.class) {
            CACHE.clear();
        }
    }

    /** Stand-in only: the name matching rule, lower case without underscores. */
    public static String norm(String property) {
        return property.trim().replace("_", "").toLowerCase(Locale.ROOT);
    }

    /** Stand-in only. */
    public String getTable() {
        return table;
    }

    /** Stand-in only: the type of the rows of "entryentity", or null. */
    public DynamicObjectType getEntryType() {
        return entryType;
    }

    /** Stand-in only: the columns that hold properties (for an entry type, without the parent column fid). */
    public List<String> getColumns() {
        return new ArrayList<>(properties.keySet());
    }

    /** Stand-in only: the column of a property, or null. */
    public String getColumn(String property) {
        return columns.get(norm(property));
    }

    /** Stand-in only: the property name of a column. */
    public String getProperty(String column) {
        return properties.get(column);
    }

    /** Stand-in only: the entity a reference property refers to, or null for other properties. */
    public String getRefEntity(String property) {
        String column = getColumn(property);
        return column == null ? null : references.get(column);
    }

    /** Stand-in only: whether the column holds text (an empty one loads as "", as the platform's text fields do). */
    public boolean isText(String column) {
        return dataTypes.getOrDefault(column, "").startsWith("CHARACTER");
    }

    /** Stand-in only: the value converted to the column's SQL type (a DynamicObject gives its id). */
    public Object toColumnValue(String column, Object value) {
        if (value == null) {
            return null;
        }
        DynamicObject holder = new DynamicObject();
        holder.set("value", value);
        String dataType = dataTypes.getOrDefault(column, "");
        switch (dataType) {
            case "BIGINT":
            case "INTEGER":
            case "SMALLINT":
            case "TINYINT":
                BigDecimal number = holder.getBigDecimal("value");
                return number == null ? null : "BIGINT".equals(dataType) ? (Object) number.longValue() : (Object) number.intValue();
            case "NUMERIC":
            case "DECIMAL":
            case "DECFLOAT":
            case "DOUBLE PRECISION":
            case "REAL":
                return holder.getBigDecimal("value");
            case "BOOLEAN":
                return holder.getBoolean("value");
            case "DATE":
            case "TIMESTAMP":
            case "TIMESTAMP WITH TIME ZONE":
                Date date = holder.getDate("value");
                return date == null ? null : new Timestamp(date.getTime());
            default:
                return holder.getString("value");
        }
    }

    private boolean readColumns() {
        SqlBuilder sql = new SqlBuilder().append("select column_name, data_type, remarks from information_schema.columns"
                + " where table_schema = 'PUBLIC' and lower(table_name) = ? order by ordinal_position", table);
        try (DataSet rows = DB.queryDataSet(DynamicObjectType.class.getName(), DBRoute.of("bdai"), sql)) {
            for (Row row : rows) {
                String column = row.getString("column_name").toLowerCase(Locale.ROOT);
                if (entry && "fid".equals(column)) {
                    continue;
                }
                String property = entry && "fentryid".equals(column) ? "id" : column.startsWith("f") ? column.substring(1) : column;
                columns.put(norm(property), column);
                properties.put(column, property);
                dataTypes.put(column, row.getString("data_type"));
                String remarks = row.getString("remarks");
                if (remarks != null && !remarks.isBlank()) {
                    references.put(column, remarks.trim());
                }
            }
        }
        return !columns.isEmpty();
    }
}
