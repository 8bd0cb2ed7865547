// Stand-in for the host's filter-panel init event: the common filter columns.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitEvent(Object source) {
        this(source, new ArrayList<>());
    }

    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    /** The common column of a field, or null. */
    public FilterColumn getFilterColumn(String fieldName) {
        return commonFilterColumns.stream().filter(c -> c.getFieldName().equals(fieldName)).findFirst().orElse(null);
    }
}
