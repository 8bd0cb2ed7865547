// Stand-in for the host's event of a tree node refreshed.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RefreshNodeEvent extends EventObject {
    public RefreshNodeEvent(Object source) {
        super(source);
    }
}
