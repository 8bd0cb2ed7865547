// Stand-in for the host's filter of a report query: the items the user filled in, by field name.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class FilterInfo {
    private final List<FilterItemInfo> items = new ArrayList<>();

    public void addFilterItem(String propName, Object value) {
        items.add(new FilterItemInfo(propName, value));
    }

    public void addFilterItem(String propName, Object value, String compareType) {
        items.add(new FilterItemInfo(propName, value, compareType));
    }

    /** Every item, in order. */
    public List<FilterItemInfo> getFilterItems() {
        return items;
    }

    /** Every item of the field, in order; empty when the field was left blank. */
    public List<FilterItemInfo> getFilterItems(String propName) {
        return items.stream().filter(i -> i.getPropName().equals(propName)).collect(Collectors.toList());
    }

    public FilterItemInfo getFilterItem(String propName) {
        List<FilterItemInfo> found = getFilterItems(propName);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The field's value, or null when it was left blank. */
    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public String getString(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getString();
    }
}
