// Stand-in for the host's tree list plug-in base: a list plug-in with the tree's initialisation, toolbar and node events, and the tree's model.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.TreeModel;
import standin.ListView;

public abstract class StandardTreeListPlugin extends AbstractListPlugin {
    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public TreeModel getTreeModel() {
        return ((ListView) getView()).getTreeModel();
    }

    /** The tree list's view, which holds the tree's model. */
    public ListView getTreeListView() {
        return (ListView) getView();
    }
}
