// Stand-in for another module's gantt cross (a kind of bar, such as the plan bar) of a view scheme.
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttCrossModel {
    private String crossId;
    private String crossObj;
    private String crossObjType;
    private String crossType;
    private String crossColorVal;
    private String crossHeightVal;
    private String position;
    private Boolean isline;
    private Boolean labelisshow;

    public String getCrossId() {
        return crossId;
    }

    public void setCrossId(String crossId) {
        this.crossId = crossId;
    }

    public String getCrossObj() {
        return crossObj;
    }

    public void setCrossObj(String crossObj) {
        this.crossObj = crossObj;
    }

    public String getCrossObjType() {
        return crossObjType;
    }

    public void setCrossObjType(String crossObjType) {
        this.crossObjType = crossObjType;
    }

    public String getCrossType() {
        return crossType;
    }

    public void setCrossType(String crossType) {
        this.crossType = crossType;
    }

    public String getCrossColorVal() {
        return crossColorVal;
    }

    public void setCrossColorVal(String crossColorVal) {
        this.crossColorVal = crossColorVal;
    }

    public String getCrossHeightVal() {
        return crossHeightVal;
    }

    public String getPosition() {
        return position;
    }

    public Boolean getIsline() {
        return isline;
    }

    public void setIsline(Boolean isline) {
        this.isline = isline;
    }

    public Boolean getLabelisshow() {
        return labelisshow;
    }

    public void setLabelisshow(Boolean labelisshow) {
        this.labelisshow = labelisshow;
    }
}
