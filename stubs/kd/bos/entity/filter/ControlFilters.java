// Stand-in for the host's control filters of a list (set by its tree, its filter columns or by code): values by field name.
package kd.bos.entity.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, ControlFilter> filters = new HashMap<>();

    /** The values of a field's control filter, or null when the field has none. */
    public List<Object> getFilter(String fieldName) {
        ControlFilter filter = filters.get(fieldName);
        return filter == null ? null : filter.getValue();
    }

    public Map<String, ControlFilter> getFilters() {
        return filters;
    }

    /** The control filters by field name, each field's in a list. */
    public Map<String, List<ControlFilter>> getFiltersListMap() {
        Map<String, List<ControlFilter>> lists = new HashMap<>();
        filters.forEach((fieldName, filter) -> lists.put(fieldName, List.of(filter)));
        return lists;
    }
}
