// Stand-in for the host's before-F7 event of a list filter column: like building the column's choices, plug-ins add conditions.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends SetFilterEvent {
    public BeforeFilterF7SelectEvent(String fieldName) {
        super(fieldName);
    }

    public List<QFilter> getQfilters() {
        return getCustomQFilters();
    }

    /** Replaces the conditions with the given ones. */
    public void setQfilters(List<QFilter> qfilters) {
        List<QFilter> given = new ArrayList<>(qfilters);
        getCustomQFilters().clear();
        getCustomQFilters().addAll(given);
    }
}
