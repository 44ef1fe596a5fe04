// Stand-in for the host platform's save service (not the real platform): writes objects and their entry rows to the H2 tables.
package kd.bos.servicehelper.operation;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.H2Host;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * Inserts new objects and updates stored ones (by id), in one transaction. Missing ids are generated and written back
 * into the objects and entry rows. A loaded or saved object writes only the properties set since then; its entry rows
 * are added, updated the same way, or deleted when no longer in "entryentity". Properties without a column are ignored. modifytime is set to now on every update and on an insert that does not
 * give it; createtime on an insert that does not give it.
 */
public class SaveServiceHelper {

    private static final String ALGO_KEY = SaveServiceHelper.class.getName();
    private static final DBRoute ROUTE = DBRoute.of("bdai");

    public static Object[] save(DynamicObject[] objects) {
        synchronized (H2Host.class) {
            Connection connection = H2Host.connection();
            boolean saved = false;
            try {
                connection.setAutoCommit(false);
                for (DynamicObject object : objects) {
                    if (object != null) {
                        save(object);
                    }
                }
                connection.commit();
                saved = true;
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            } finally {
                try {
                    if (!saved) {
                        connection.rollback();
                    }
                    connection.setAutoCommit(true);
                } catch (SQLException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        }
        return Arrays.copyOf(objects, objects.length, Object[].class);
    }

    private static void save(DynamicObject object) {
        DynamicObjectType type = object.getDataEntityType();
        if (type == null) {
            throw new IllegalArgumentException("Cannot save a DynamicObject without an entity type: " + object);
        }
        long id = object.getLong("id");
        if (id == 0L) {
            id = DBServiceHelper.genGlobalLongId();
            object.set("id", id);
        }
        boolean exists;
        try (DataSet found = DB.queryDataSet(ALGO_KEY, ROUTE, new SqlBuilder().append("select fid from " + type.getTable() + " where fid = ?", id))) {
            exists = !found.isEmpty();
        }
        Map<String, Object> values = columnValues(type, object, exists && object.isStored());
        Timestamp now = new Timestamp(System.currentTimeMillis());
        String modifyTime = type.getColumn("modifytime");
        if (modifyTime != null && (exists ? !object.isChanged("modifytime") : values.get(modifyTime) == null)) {
            values.put(modifyTime, now);
        }
        String createTime = type.getColumn("createtime");
        if (createTime != null && !exists && values.get(createTime) == null) {
            values.put(createTime, now);
        }
        values.put("fid", id);
        if (exists) {
            update(type.getTable(), "fid", values, id);
        } else {
            insert(type.getTable(), values);
        }
        DynamicObjectType entryType = type.getEntryType();
        if (entryType != null && object.get("entryentity") instanceof Collection) {
            Collection<?> rows = (Collection<?>) object.get("entryentity");
            Set<Long> removed = new HashSet<>(object.getStoredEntryIds());
            int seq = 0;
            for (Object item : rows) {
                DynamicObject row = (DynamicObject) item;
                seq++;
                if (row.getLong("id") == 0L) {
                    row.set("id", DBServiceHelper.genGlobalLongId());
                }
                if (row.getInt("seq") == 0) {
                    row.set("seq", seq);
                }
                removed.remove(row.getLong("id"));
                Map<String, Object> rowValues = columnValues(entryType, row, row.isStored());
                if (row.isStored()) {
                    update(entryType.getTable(), "fentryid", rowValues, row.getLong("id"));
                } else {
                    rowValues.put("fid", id);
                    insert(entryType.getTable(), rowValues);
                }
            }
            for (Long rowId : removed) {
                DB.update(ROUTE, new SqlBuilder().append("delete from " + entryType.getTable() + " where fentryid = ?", rowId));
            }
        }
        object.markStored();
    }

    /** The column values of the properties; of a stored object only those set since it was loaded or saved. */
    private static Map<String, Object> columnValues(DynamicObjectType type, DynamicObject object, boolean changedOnly) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> property : object.values().entrySet()) {
            String column = type.getColumn(property.getKey());
            if (column != null && (!changedOnly || object.isChanged(property.getKey()))) {
                values.put(column, type.toColumnValue(column, property.getValue()));
            }
        }
        return values;
    }

    /** Null values are left out, so the column defaults apply. */
    private static void insert(String table, Map<String, Object> values) {
        StringJoiner columns = new StringJoiner(", ");
        StringJoiner marks = new StringJoiner(", ");
        List<Object> params = new ArrayList<>();
        values.forEach((column, value) -> {
            if (value != null) {
                columns.add(column);
                marks.add("?");
                params.add(value);
            }
        });
        DB.update(ROUTE, new SqlBuilder().append("insert into " + table + " (" + columns + ") values (" + marks + ")", params.toArray()));
    }

    private static void update(String table, String keyColumn, Map<String, Object> values, long id) {
        StringJoiner sets = new StringJoiner(", ");
        List<Object> params = new ArrayList<>();
        values.forEach((column, value) -> {
            if (!keyColumn.equals(column)) {
                sets.add(column + " = ?");
                params.add(value);
            }
        });
        params.add(id);
        if (sets.length() > 0) {
            DB.update(ROUTE, new SqlBuilder().append("update " + table + " set " + sets + " where " + keyColumn + " = ?", params.toArray()));
        }
    }
}
