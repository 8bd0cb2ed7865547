// Stand-in for another module's gantt bar: one bar of one object on a left row (a fastjson bean).
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.ArrayList;
import java.util.List;

public class GanttTaskModel {
    private String taskId;
    private String groupId;
    private String crossId;
    private String crossObj;
    private String crossType;
    private List<GanttEnumModel> menus = new ArrayList<>();
    private Long startDate;
    private Long endDate;
    private String title;
    private String up;
    private Boolean labelIsShow;
    private String objId;
    private String parentObjId;
    private String taskEntryId;
    private String taskSubEntryId;
    private String metaKey;
    private String barColor;
    private String desc;
    private String innerDesc;
    private String botDesc;
    private String rightDesc;
    private String leftDesc;
    private String dataModelType;
    private String starttimeToField;
    private String endtimeToField;
    private String groupToField;
    private boolean adjustable;
    private boolean draggable;
    private boolean isLine;
    private boolean leftLine;
    private boolean rightLine;
    private boolean subcross;
    private int curRow;
    private int realRow;
    private List<GanttLinkTaskModel> taskLink = new ArrayList<>();
    private String crossHeightVal;
    private String position;

    public GanttTaskModel() {
    }

    public GanttTaskModel(String groupId, String taskId, String crossId, String crossObj, String crossType, List<GanttEnumModel> menus,
            long startDate, long endDate, String title, String up, Boolean labelIsShow, String objId, String parentObjId) {
        this.groupId = groupId;
        this.taskId = taskId;
        this.crossId = crossId;
        this.crossObj = crossObj;
        this.crossType = crossType;
        this.menus = menus;
        this.startDate = startDate;
        this.endDate = endDate;
        this.title = title;
        this.up = up;
        this.labelIsShow = labelIsShow;
        this.objId = objId;
        this.parentObjId = parentObjId;
    }

    /** The cross's height, line and position settings, and the object kind it draws. */
    public void setCrossValue(String crossHeightVal, Boolean isLine, String position, String crossObj) {
        this.crossHeightVal = crossHeightVal;
        this.isLine = Boolean.TRUE.equals(isLine);
        this.position = position;
        this.crossObj = crossObj;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getCrossId() {
        return crossId;
    }

    public String getCrossObj() {
        return crossObj;
    }

    public String getCrossType() {
        return crossType;
    }

    public List<GanttEnumModel> getMenus() {
        return menus;
    }

    public void setMenus(List<GanttEnumModel> menus) {
        this.menus = menus;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLabelIsShow(Boolean labelIsShow) {
        this.labelIsShow = labelIsShow;
    }

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public String getParentObjId() {
        return parentObjId;
    }

    public void setParentObjId(String parentObjId) {
        this.parentObjId = parentObjId;
    }

    public String getTaskEntryId() {
        return taskEntryId;
    }

    public void setTaskEntryId(String taskEntryId) {
        this.taskEntryId = taskEntryId;
    }

    public String getTaskSubEntryId() {
        return taskSubEntryId;
    }

    public void setTaskSubEntryId(String taskSubEntryId) {
        this.taskSubEntryId = taskSubEntryId;
    }

    public String getMetaKey() {
        return metaKey;
    }

    public void setMetaKey(String metaKey) {
        this.metaKey = metaKey;
    }

    public String getBarColor() {
        return barColor;
    }

    public void setBarColor(String barColor) {
        this.barColor = barColor;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getInnerDesc() {
        return innerDesc;
    }

    public void setInnerDesc(String innerDesc) {
        this.innerDesc = innerDesc;
    }

    public String getBotDesc() {
        return botDesc;
    }

    public void setBotDesc(String botDesc) {
        this.botDesc = botDesc;
    }

    public String getRightDesc() {
        return rightDesc;
    }

    public void setRightDesc(String rightDesc) {
        this.rightDesc = rightDesc;
    }

    public String getLeftDesc() {
        return leftDesc;
    }

    public void setLeftDesc(String leftDesc) {
        this.leftDesc = leftDesc;
    }

    public void setDataModelType(String dataModelType) {
        this.dataModelType = dataModelType;
    }

    public void setStarttimeToField(String starttimeToField) {
        this.starttimeToField = starttimeToField;
    }

    public void setEndtimeToField(String endtimeToField) {
        this.endtimeToField = endtimeToField;
    }

    public void setGroupToField(String groupToField) {
        this.groupToField = groupToField;
    }

    public boolean isAdjustable() {
        return adjustable;
    }

    public void setAdjustable(boolean adjustable) {
        this.adjustable = adjustable;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setIsLine(boolean isLine) {
        this.isLine = isLine;
    }

    public boolean isLeftLine() {
        return leftLine;
    }

    public void setLeftLine(boolean leftLine) {
        this.leftLine = leftLine;
    }

    public boolean isRightLine() {
        return rightLine;
    }

    public void setRightLine(boolean rightLine) {
        this.rightLine = rightLine;
    }

    public boolean isSubcross() {
        return subcross;
    }

    public void setSubcross(boolean subcross) {
        this.subcross = subcross;
    }

    public void setCurRow(int curRow) {
        this.curRow = curRow;
    }

    public void setRealRow(int realRow) {
        this.realRow = realRow;
    }

    public List<GanttLinkTaskModel> getTaskLink() {
        return taskLink;
    }

    public void setTaskLink(List<GanttLinkTaskModel> taskLink) {
        this.taskLink = taskLink;
    }
}
