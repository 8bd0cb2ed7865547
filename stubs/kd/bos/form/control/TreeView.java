// Stand-in for the host's tree control: the nodes it shows, their expand state, focus and checks, and its node-click and check listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import standin.FormView;

public class TreeView extends Control {
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return listeners;
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public List<TreeNodeCheckListener> getTreeNodeCheckListeners() {
        return checkListeners;
    }

    /** The nodes lose their checks. */
    public void uncheckNodes(List<String> nodeIds) {
        treeState.checkedNodeIds.removeAll(nodeIds);
        say("tree uncheck " + nodeIds);
    }

    public void setMulti(boolean multi) {
    }

    public void setRootVisible(boolean visible) {
    }

    /** Shows a node and its subtree, one line per node. */
    public void addNode(TreeNode node) {
        node.iterate(Integer.MAX_VALUE, n -> treeState.texts.put(n.getId(), n.getText()));
        node.iterate(Integer.MAX_VALUE, n -> say("tree node " + n.getId() + " " + n.getText() + " " + n.getColor()
                + (n.getParentid() == null || n.getParentid().isEmpty() ? "" : " under " + n.getParentid())));
    }

    public void deleteAllNodes() {
        say("tree cleared");
    }

    public void expand(String nodeId) {
        say("tree expand " + nodeId);
    }

    public void collapse(String nodeId) {
        say("tree collapse " + nodeId);
    }

    public void showNode(String nodeId) {
        say("tree show " + nodeId);
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node.getId();
        say("tree focus " + node.getId() + " " + node.getText());
    }

    public TreeState getTreeState() {
        return treeState;
    }

    private void say(String line) {
        ((FormView) view).say(line);
    }

    /** What the user did to the tree: the node that has the focus and the checked nodes. */
    public static class TreeState {
        private String focusNodeId;
        private final List<String> checkedNodeIds = new ArrayList<>();
        /** The text of each node the tree shows, by id. */
        private final Map<String, String> texts = new HashMap<>();

        public String getFocusNodeId() {
            return focusNodeId;
        }

        /** The stand-in's focus on the node the user clicked. */
        public void setFocusNodeId(String focusNodeId) {
            this.focusNodeId = focusNodeId;
        }

        /** A copy: the caller may change it. */
        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checkedNodeIds);
        }

        /** The checked nodes, each as its id and text. */
        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> nodes = new ArrayList<>();
            checkedNodeIds.forEach(id -> nodes.add(Map.of("id", id, "text", String.valueOf(texts.get(id)))));
            return nodes;
        }

        /** The user checks these nodes. */
        public void check(List<String> nodeIds) {
            checkedNodeIds.clear();
            checkedNodeIds.addAll(nodeIds);
        }
    }
}
