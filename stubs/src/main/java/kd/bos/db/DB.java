// Stand-in for the host platform's raw SQL access (not the real platform): runs the SQL on the embedded H2 database.
package kd.bos.db;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Runs every query and update on the single H2 connection while holding the H2Host lock, ignoring
 * the algoKey and route arguments. Before running, it rewrites "select top N,M" paging into LIMIT
 * and OFFSET. Query results become DynamicObject rows keyed by lower-case column labels, with
 * dates, short numbers and CLOBs converted to plain Java values.
 */
public class DB {

    /** The platform's paging form "select top N,M ..." (N rows after skipping M); H2 itself accepts "top N". */
    private static final Pattern TOP_PAGE = Pattern.compile("(?is)^(\\s*select\\s+)top\\s+(\\d+)\\s*,\\s*(\\d+)\\s(.*?)[\\s;]*$");

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return query(sql.sql.toString(), sql.params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return query(sql, Collections.emptyList());
    }

    /**
     * Returns the number of rows changed. Statements run one at a time, so an update guarded by its WHERE clause is a
     * compare-and-set.
     */
    public static int update(DBRoute route, SqlBuilder sql) {
        synchronized (H2Host.class) {
            try (PreparedStatement statement = prepare(sql.sql.toString(), sql.params)) {
                return statement.executeUpdate();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    private static DataSet query(String sql, List<Object> params) {
        synchronized (H2Host.class) {
            try (PreparedStatement statement = prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                List<DynamicObject> rows = new ArrayList<>();
                while (resultSet.next()) {
                    DynamicObject row = new DynamicObject();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        row.set(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), value(resultSet.getObject(i)));
                    }
                    rows.add(row);
                }
                return new DataSet(rows);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    private static PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        Matcher page = TOP_PAGE.matcher(sql);
        if (page.matches()) {
            sql = page.group(1) + page.group(4) + " LIMIT " + page.group(2) + " OFFSET " + page.group(3);
        }
        PreparedStatement statement = H2Host.connection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object param = params.get(i);
            statement.setObject(i + 1, param instanceof Date && !(param instanceof Timestamp) ? new Timestamp(((Date) param).getTime()) : param);
        }
        return statement;
    }

    private static Object value(Object value) throws SQLException {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof OffsetDateTime) {
            return Date.from(((OffsetDateTime) value).toInstant());
        }
        if (value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            return clob.getSubString(1, (int) clob.length());
        }
        return value;
    }
}
