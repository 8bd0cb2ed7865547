// Stand-in for the host's list options of a user; entry rows show one by one (not merged), so they can be selected.
package kd.bos.list;

public class ListUserOption {
    private boolean mergeRow;

    public boolean isMergeRow() {
        return mergeRow;
    }

    public void setMergeRow(boolean mergeRow) {
        this.mergeRow = mergeRow;
    }
}
