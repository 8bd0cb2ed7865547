// Stand-in for another module's gantt menu item: a right-click menu entry of a bar.
package kd.bd.mpdm.common.gantt.ganttmodel;

import kd.bos.dataentity.entity.LocaleString;

public class GanttEnumModel {
    private String cbNumber;
    private LocaleString cbLocalname;
    private int index;
    private boolean disabled;

    public String getCbNumber() {
        return cbNumber;
    }

    public void setCbNumber(String cbNumber) {
        this.cbNumber = cbNumber;
    }

    public void setCbLocalname(LocaleString cbLocalname) {
        this.cbLocalname = cbLocalname;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** The caption's text. */
    public String getCbName() {
        return cbLocalname == null ? null : cbLocalname.toString();
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
