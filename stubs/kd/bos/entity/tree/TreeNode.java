// Stand-in for the host's tree node: id, parent id, text, colour, open flag and children; fastjson serialises it.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private String color;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    /** The node with the id in this subtree, down to maxLevel levels below this one; null when there is none. */
    public TreeNode getTreeNode(String nodeId, int maxLevel) {
        List<TreeNode> found = new ArrayList<>();
        iterate(maxLevel, n -> {
            if (found.isEmpty() && n.id.equals(nodeId)) {
                found.add(n);
            }
        });
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first node whose text contains the given text, or null. */
    public TreeNode getTreeNodeByText(String match, int maxLevel) {
        List<TreeNode> found = getTreeNodeListByText(new ArrayList<>(), match, maxLevel);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Adds to the list every node whose text contains the given text, in tree order; the list. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> list, String match, int maxLevel) {
        iterate(maxLevel, n -> {
            if (n.text != null && n.text.contains(match)) {
                list.add(n);
            }
        });
        return list;
    }

    /** Visits this node and its descendants, depth first, down to maxLevel levels below this one. */
    public void iterate(int maxLevel, Consumer<TreeNode> visitor) {
        visitor.accept(this);
        if (children != null && maxLevel > 0) {
            children.forEach(c -> c.iterate(maxLevel - 1, visitor));
        }
    }
}
