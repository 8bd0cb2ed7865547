// Stand-in for the host's one value of a report filter field; a date range gives two items under one name.
package kd.bos.entity.report;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FilterItemInfo {
    private final String propName;
    private final Object value;
    private final String compareType;

    public FilterItemInfo(String propName, Object value) {
        this(propName, value, "=");
    }

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public String getString() {
        return value == null ? null : value.toString();
    }

    /** The value as a date; a text value is read as yyyy-MM-dd. */
    public Date getDate() {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(value.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + value, e);
        }
    }

    @Override
    public String toString() {
        return propName + " " + compareType + " " + (value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : value);
    }
}
