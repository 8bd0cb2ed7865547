// Stand-in for the host's list filter column.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FilterColumn {
    private String fieldName;
    private Object defaultValue;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /** The default values: those set together, the one default, or none. */
    public List<Object> getDefaultValues() {
        return defaultValue instanceof List ? new ArrayList<>((List<?>) defaultValue)
                : defaultValue == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(defaultValue));
    }

    /** Several default values, kept together as one list. */
    public void setDefaultValues(Object... defaultValues) {
        this.defaultValue = Arrays.asList(defaultValues);
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
