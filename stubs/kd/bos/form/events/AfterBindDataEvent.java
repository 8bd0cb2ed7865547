// Stand-in for the host's after-bind-data event of a control; the source is the control.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterBindDataEvent extends EventObject {
    public AfterBindDataEvent(Object source) {
        super(source);
    }
}
