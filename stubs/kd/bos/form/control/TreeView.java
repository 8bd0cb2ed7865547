// Stand-in for the host's tree control: the nodes the user checked.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class TreeView extends Control {
    private final TreeState treeState = new TreeState();

    public TreeState getTreeState() {
        return treeState;
    }

    public static class TreeState {
        private final List<String> checkedNodeIds = new ArrayList<>();

        /** A copy: the caller may change it. */
        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checkedNodeIds);
        }

        /** The user checks these nodes. */
        public void check(List<String> nodeIds) {
            checkedNodeIds.clear();
            checkedNodeIds.addAll(nodeIds);
        }
    }
}
