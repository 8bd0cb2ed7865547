// Stand-in for the host's tree list plug-in base: a list plug-in with the tree's toolbar event, a no-op here.
package kd.bos.list.plugin;

import java.util.EventObject;

public abstract class StandardTreeListPlugin extends AbstractListPlugin {
    public void initTreeToolbar(EventObject e) {
    }
}
