// Stand-in for the host's row of a data set: values by column name or position.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Holds a row's values in an array, read by position or by column name through RowMeta, where an
 * unknown name throws; the numeric getters parse the value's text, so getLong of 2.9 gives 2.
 */
public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        int index = meta.getFieldIndex(field);
        if (index < 0) {
            throw new IllegalArgumentException("no column " + field);
        }
        return values[index];
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public String getString(int index) {
        Object value = get(index);
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : Long.valueOf(new BigDecimal(value.toString()).longValue());
    }

    public Long getLong(int index) {
        Object value = get(index);
        return value == null ? null : Long.valueOf(new BigDecimal(value.toString()).longValue());
    }

    public Integer getInteger(String field) {
        Object value = get(field);
        return value == null ? null : Integer.valueOf(new BigDecimal(value.toString()).intValue());
    }

    public Boolean getBoolean(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Boolean ? (Boolean) value : "1".equals(value.toString()) || Boolean.parseBoolean(value.toString());
    }

    public BigDecimal getBigDecimal(int index) {
        Object value = get(index);
        return value == null ? null : new BigDecimal(value.toString());
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }

    Object[] values() {
        return values;
    }
}
