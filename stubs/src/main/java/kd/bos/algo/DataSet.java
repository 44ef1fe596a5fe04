// Stand-in for the host platform's query result (not the real platform): rows held in memory, so iterating, isEmpty, serializing and joining never drain it.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.fasterxml.jackson.annotation.JsonValue;
import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements AutoCloseable, Iterable<Row> {

    private final List<Row> rows = new ArrayList<>();

    private int cursor;

    /**
     * Stand-in only: a result made of the given rows, each a property map keyed by column name.
     */
    public DataSet(List<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            this.rows.add(new Row(row));
        }
    }

    @Override
    public Iterator<Row> iterator() {
        return Collections.unmodifiableList(rows).iterator();
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(cursor++);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * Closing does nothing in this stub, since its rows live in memory; the platform's DataSet
     * releases its underlying resources when closed.
     */
    @Override
    public void close() {
    }

    public JoinBuilder join(DataSet right) {
        return new JoinBuilder(this, right, false);
    }

    public JoinBuilder leftJoin(DataSet right) {
        return new JoinBuilder(this, right, true);
    }

    public GroupByBuilder groupBy(String[] fields) {
        return new GroupByBuilder(this, fields);
    }

    public DataSet limit(int start, int count) {
        List<DynamicObject> kept = new ArrayList<>();
        for (int i = Math.max(start, 0); i < rows.size() && kept.size() < count; i++) {
            kept.add(rows.get(i).values);
        }
        return new DataSet(kept);
    }

    @JsonValue
    List<Row> rows() {
        return rows;
    }

    @Override
    public String toString() {
        return rows.toString();
    }

    /** Join key text: numbers compare by value (1 equals 1L equals 1.0), other values by their text. */
    private static String key(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }

    private static DynamicObject copy(Row row, DynamicObject into, String[] fields) {
        DynamicObject target = into == null ? new DynamicObject() : into;
        for (String field : fields) {
            target.set(field, row == null ? null : row.get(field));
        }
        return target;
    }

    public static class JoinBuilder {

        private final DataSet left;
        private final DataSet right;
        private final boolean keepUnmatched;
        private String leftField;
        private String rightField;
        private String[] leftSelect = new String[0];
        private String[] rightSelect = new String[0];

        JoinBuilder(DataSet left, DataSet right, boolean keepUnmatched) {
            this.left = left;
            this.right = right;
            this.keepUnmatched = keepUnmatched;
        }

        public JoinBuilder on(String leftField, String rightField) {
            this.leftField = leftField;
            this.rightField = rightField;
            return this;
        }

        public JoinBuilder select(String[] leftFields, String[] rightFields) {
            this.leftSelect = leftFields;
            this.rightSelect = rightFields;
            return this;
        }

        public DataSet finish() {
            Map<String, List<Row>> byKey = new HashMap<>();
            for (Row row : right.rows) {
                String key = key(row.get(rightField));
                if (key != null) {
                    byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
                }
            }
            List<DynamicObject> joined = new ArrayList<>();
            for (Row row : left.rows) {
                String key = key(row.get(leftField));
                List<Row> matches = key == null ? Collections.emptyList() : byKey.getOrDefault(key, Collections.emptyList());
                if (matches.isEmpty() && keepUnmatched) {
                    joined.add(copy(null, copy(row, null, leftSelect), rightSelect));
                }
                for (Row match : matches) {
                    joined.add(copy(match, copy(row, null, leftSelect), rightSelect));
                }
            }
            return new DataSet(joined);
        }
    }

    public static class GroupByBuilder {

        private final DataSet source;
        private final String[] fields;

        GroupByBuilder(DataSet source, String[] fields) {
            this.source = source;
            this.fields = fields;
        }

        public DataSet finish() {
            Map<List<String>, DynamicObject> groups = new LinkedHashMap<>();
            for (Row row : source.rows) {
                List<String> key = new ArrayList<>();
                for (String field : fields) {
                    key.add(key(row.get(field)));
                }
                groups.putIfAbsent(key, copy(row, null, fields));
            }
            return new DataSet(new ArrayList<>(groups.values()));
        }
    }
}
