// Stand-in for the host platform's SQL builder (not the real platform): SQL text plus the values for its ? placeholders.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {

    final StringBuilder sql = new StringBuilder();

    final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String sql, Object... params) {
        this.sql.append(sql);
        if (params != null) {
            this.params.addAll(Arrays.asList(params));
        }
        return this;
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
