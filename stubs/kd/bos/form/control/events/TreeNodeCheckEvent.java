// Stand-in for the host's tree node check event: the user checked nodes of the tree (its state holds them).
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {
    public TreeNodeCheckEvent(Object source) {
        super(source);
    }
}
