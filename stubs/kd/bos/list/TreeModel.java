// Stand-in for the host's model of a tree list's tree: its root node, the filters on its nodes and its query parameters.
package kd.bos.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeModel {
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();
    private final TreeNode root = new TreeNode(null, "0", null);

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public TreeNode getRoot() {
        return root;
    }

    /** The parameters of the nodes' query, such as their order. */
    public Map<String, Object> getQueryParas() {
        return queryParas;
    }
}
