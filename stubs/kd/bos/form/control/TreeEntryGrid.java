// Stand-in for the host's tree entry grid: an entry grid whose rows form a tree by pid; the user sees it folded or unfolded.
package kd.bos.form.control;

import standin.FormView;

public class TreeEntryGrid extends EntryGrid {
    public void setCollapse(boolean collapse) {
        ((FormView) view).say((collapse ? "collapse " : "expand ") + getKey());
    }
}
