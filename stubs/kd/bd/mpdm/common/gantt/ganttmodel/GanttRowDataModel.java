// Stand-in for another module's gantt left row: one object in the gantt's tree (a fastjson bean).
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.ArrayList;
import java.util.List;

public class GanttRowDataModel {
    private String id;
    private String number;
    private String name;
    private String parentId;
    private boolean isLeaf;
    private boolean isExpand;
    private int level;
    private List<GanttCellModel> cellList = new ArrayList<>();
    private List<GanttRowDataModel> childNodes = new ArrayList<>();
    private String entityFlag;
    private String objId;
    private String parentObjId;
    private String rowType = "data";
    private boolean isSelect;
    private boolean isSealf;
    private boolean borderBottom;
    private String entityFlagIndex;
    private String entityFlagSrc;
    private String entityFlagColor;
    private String dataModelType;
    private String entityFlagIndex1;
    private String entityFlagSrc1;
    private String entityFlagColor1;
    private String entityFlagIndex2;
    private String entityFlagSrc2;
    private String entityFlagColor2;
    private String entityFlagIndex3;
    private String entityFlagSrc3;
    private String entityFlagColor3;
    private boolean sq;
    private boolean editable;
    private List<GanttEnumModel> menus = new ArrayList<>();

    public GanttRowDataModel() {
    }

    public GanttRowDataModel(String id, String number, String name, String parentId, boolean isLeaf, boolean isExpand, int level,
            List<GanttCellModel> cellList, List<GanttRowDataModel> childNodes, String entityFlag, String objId, String parentObjId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.parentId = parentId;
        this.isLeaf = isLeaf;
        this.isExpand = isExpand;
        this.level = level;
        this.cellList = cellList;
        this.childNodes = childNodes;
        this.entityFlag = entityFlag;
        this.objId = objId;
        this.parentObjId = parentObjId;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public void setIsExpand(boolean isExpand) {
        this.isExpand = isExpand;
    }

    public int getLevel() {
        return level;
    }

    public List<GanttCellModel> getCellList() {
        return cellList;
    }

    public void setCellList(List<GanttCellModel> cellList) {
        this.cellList = cellList;
    }

    public List<GanttRowDataModel> getChildNodes() {
        return childNodes;
    }

    public String getEntityFlag() {
        return entityFlag;
    }

    public void setEntityFlag(String entityFlag) {
        this.entityFlag = entityFlag;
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

    public String getRowType() {
        return rowType;
    }

    public boolean getIsSelect() {
        return isSelect;
    }

    public void setIsSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }

    public boolean getIsSealf() {
        return isSealf;
    }

    public void setIsSealf(boolean isSealf) {
        this.isSealf = isSealf;
    }

    public void setBorderBottom(boolean borderBottom) {
        this.borderBottom = borderBottom;
    }

    public String getEntityFlagIndex() {
        return entityFlagIndex;
    }

    public void setEntityFlagIndex(String entityFlagIndex) {
        this.entityFlagIndex = entityFlagIndex;
    }

    public void setEntityFlagSrc(String entityFlagSrc) {
        this.entityFlagSrc = entityFlagSrc;
    }

    public String getEntityFlagColor() {
        return entityFlagColor;
    }

    public void setEntityFlagColor(String entityFlagColor) {
        this.entityFlagColor = entityFlagColor;
    }

    public void setDataModelType(String dataModelType) {
        this.dataModelType = dataModelType;
    }

    public String getEntityFlagIndex1() {
        return entityFlagIndex1;
    }

    public void setEntityFlagIndex1(String entityFlagIndex1) {
        this.entityFlagIndex1 = entityFlagIndex1;
    }

    public void setEntityFlagSrc1(String entityFlagSrc1) {
        this.entityFlagSrc1 = entityFlagSrc1;
    }

    public String getEntityFlagColor1() {
        return entityFlagColor1;
    }

    public void setEntityFlagColor1(String entityFlagColor1) {
        this.entityFlagColor1 = entityFlagColor1;
    }

    public String getEntityFlagIndex2() {
        return entityFlagIndex2;
    }

    public void setEntityFlagIndex2(String entityFlagIndex2) {
        this.entityFlagIndex2 = entityFlagIndex2;
    }

    public void setEntityFlagSrc2(String entityFlagSrc2) {
        this.entityFlagSrc2 = entityFlagSrc2;
    }

    public String getEntityFlagColor2() {
        return entityFlagColor2;
    }

    public void setEntityFlagColor2(String entityFlagColor2) {
        this.entityFlagColor2 = entityFlagColor2;
    }

    public String getEntityFlagIndex3() {
        return entityFlagIndex3;
    }

    public void setEntityFlagIndex3(String entityFlagIndex3) {
        this.entityFlagIndex3 = entityFlagIndex3;
    }

    public void setEntityFlagSrc3(String entityFlagSrc3) {
        this.entityFlagSrc3 = entityFlagSrc3;
    }

    public String getEntityFlagColor3() {
        return entityFlagColor3;
    }

    public void setEntityFlagColor3(String entityFlagColor3) {
        this.entityFlagColor3 = entityFlagColor3;
    }

    public void setSq(boolean sq) {
        this.sq = sq;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public List<GanttEnumModel> getMenus() {
        return menus;
    }

    public void setMenus(List<GanttEnumModel> menus) {
        this.menus = menus;
    }
}
