// Stand-in for the host's event of a tree node refreshed: the node's id.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RefreshNodeEvent extends EventObject {
    private final Object nodeId;

    public RefreshNodeEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }
}
