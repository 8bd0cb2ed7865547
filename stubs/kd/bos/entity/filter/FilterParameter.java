// Stand-in for the host's list filter parameter: its conditions (the stand-in keeps no order).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class FilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();

    public FilterParameter(QFilter filter, String orderBy) {
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public void setQFilters(List<QFilter> filters) {
        if (filters != qFilters) {
            qFilters.clear();
            qFilters.addAll(filters);
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
