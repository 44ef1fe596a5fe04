// Stand-in for the host platform's query filter (not the real platform): property, operator and value, combined in place with and/or.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import com.fasterxml.jackson.annotation.JsonValue;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** Each element: {"and" or "or", QFilter}, applied left to right. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in only. */
    public String getProperty() {
        return property;
    }

    /** Stand-in only. */
    public String getCP() {
        return cp;
    }

    /** Stand-in only. */
    public Object getValue() {
        return value;
    }

    /**
     * Stand-in only: the whole condition, each single filter written by {@code leaf}, called in text order.
     */
    public String build(Function<QFilter, String> leaf) {
        String condition = leaf.apply(this);
        for (Object[] nest : nests) {
            condition = "(" + condition + ") " + nest[0] + " (" + ((QFilter) nest[1]).build(leaf) + ")";
        }
        return condition;
    }

    @JsonValue
    @Override
    public String toString() {
        return build(filter -> filter.property + " " + filter.cp + " "
                + (filter.value instanceof String ? "'" + filter.value + "'" : String.valueOf(filter.value)));
    }
}
