// Stand-in for the host's event of a list filter's search: the filter values by kind ("customfilter": [{FieldName: [..], Value: [..]}]).
package kd.bos.form.events;

import java.util.Map;

public class FilterContainerSearchClickArgs {
    private final Map<String, Object> filterValues;

    public FilterContainerSearchClickArgs(Map<String, Object> filterValues) {
        this.filterValues = filterValues;
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }
}
