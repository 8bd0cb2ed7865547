// Stand-in for the host's table of values for new entry rows: values by field and row index.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final List<String> fields = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(List.of(fields));
    }

    /** A field, with its values of the first rows when given. */
    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            set(field, values[i], i);
        }
    }

    /** A row whose values stand in the order of the fields. */
    public void addRow(Object... values) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i++) {
            row.put(fields.get(i), values[i]);
        }
        rows.add(row);
    }

    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(row).put(field, value);
    }

    /** The stand-in's view of the rows set so far. */
    public List<Map<String, Object>> rows() {
        return rows;
    }
}
