// Stand-in for another module's gantt build context: what one build of a gantt page reads (page, gantt, settings).
package kd.bd.mpdm.common.gantt.ganttmodel;

import kd.bos.dataentity.entity.DynamicObject;

public class GanttBuildContext {
    private final String requestId;
    private final String pageId;
    private final String billFormId;
    private final String dataModelType;
    private final DynamicObject ganttSourceObj;
    private final DynamicObject jobViewSchemObj;
    private final GanttViewSchemModel viewSchemModel;
    private final GanttCycleModel cycleModel;

    public GanttBuildContext(String requestId, String pageId, String billFormId, String dataModelType, DynamicObject ganttSourceObj,
            DynamicObject jobViewSchemObj, GanttViewSchemModel viewSchemModel, GanttCycleModel cycleModel) {
        this.requestId = requestId;
        this.pageId = pageId;
        this.billFormId = billFormId;
        this.dataModelType = dataModelType;
        this.ganttSourceObj = ganttSourceObj;
        this.jobViewSchemObj = jobViewSchemObj;
        this.viewSchemModel = viewSchemModel;
        this.cycleModel = cycleModel;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getDataModelType() {
        return dataModelType;
    }

    public DynamicObject getmGanttSourceObj() {
        return ganttSourceObj;
    }

    public DynamicObject getmJobViewSchemObj() {
        return jobViewSchemObj;
    }

    public GanttViewSchemModel getmGanttViewSchemModel() {
        return viewSchemModel;
    }

    public GanttCycleModel getCycleModel() {
        return cycleModel;
    }
}
