// Stand-in for the host's SQL builder: SQL text with its parameters, an "in" list as one parameter per value.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(field).append(" in (").append(String.join(",", Collections.nCopies(values.length, "?"))).append(')');
        params.addAll(Arrays.asList(values));
        return this;
    }

    String sql() {
        return sql.toString();
    }

    List<Object> params() {
        return params;
    }
}
