// Stand-in for the host platform's result row (not the real platform): one row of a DataSet, read by column name ignoring case.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonValue;
import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    final DynamicObject values;

    Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column);
    }

    public String getString(String column) {
        return values.getString(column);
    }

    public Long getLong(String column) {
        return get(column) == null ? null : values.getLong(column);
    }

    public BigDecimal getBigDecimal(String column) {
        return values.getBigDecimal(column);
    }

    public Date getDate(String column) {
        return values.getDate(column);
    }

    public Integer getInteger(String column) {
        return get(column) == null ? null : values.getInt(column);
    }

    @JsonValue
    Map<String, Object> values() {
        return values.values();
    }

    @Override
    public String toString() {
        return values.values().toString();
    }
}
