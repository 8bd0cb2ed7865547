// Stand-in for another module's gantt grid cell: one column value of a left row.
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttCellModel {
    private int colIndex;
    private String fieldFlag;
    private String val;
    private String cellTag;
    private boolean enable;

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public String getFieldFlag() {
        return fieldFlag;
    }

    public void setFieldFlag(String fieldFlag) {
        this.fieldFlag = fieldFlag;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }

    public void setCellTag(String cellTag) {
        this.cellTag = cellTag;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
