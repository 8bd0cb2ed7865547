// Stand-in for the host's report filter-panel init event.
package kd.bos.form.control.events;

import java.util.EventObject;

public class FilterContainerInitEvent extends EventObject {
    public FilterContainerInitEvent(Object source) {
        super(source);
    }
}
