// Stand-in for the host's before-F7 event of a list filter column: like building the column's choices, plug-ins add conditions.
package kd.bos.form.field.events;

import kd.bos.form.events.SetFilterEvent;

public class BeforeFilterF7SelectEvent extends SetFilterEvent {
    public BeforeFilterF7SelectEvent(String fieldName) {
        super(fieldName);
    }
}
