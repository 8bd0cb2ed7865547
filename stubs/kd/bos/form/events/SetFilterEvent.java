// Stand-in for the host's event that builds a list's filter, or a filter column's choices; plug-ins add, drop and order.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {
    private final String fieldName;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private final List<QFilter> qFilters;
    private String orderBy;

    public SetFilterEvent(String fieldName) {
        this(fieldName, new ArrayList<>());
    }

    /** The list's filter, starting from the given conditions (the list's own). */
    public SetFilterEvent(String fieldName, List<QFilter> qFilters) {
        this.fieldName = fieldName;
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }
}
