// Stand-in for the host's listener of a tree's node checks.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent event);
}
