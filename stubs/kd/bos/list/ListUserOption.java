// Stand-in for the host's list options of a user; entry rows show one by one (not merged), so they can be selected.
package kd.bos.list;

public class ListUserOption {
    public boolean isMergeRow() {
        return false;
    }
}
