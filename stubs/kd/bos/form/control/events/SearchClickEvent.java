// Stand-in for the host's filter-container search event: the quick filters and the scheme's filter.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {
    private final List<QFilter> fastQFilters = new ArrayList<>();
    private final FilterParameter filterParameter = new FilterParameter(null, null);

    public SearchClickEvent(Object source) {
        super(source);
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }
}
