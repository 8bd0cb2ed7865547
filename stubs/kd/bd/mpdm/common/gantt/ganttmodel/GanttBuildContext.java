// Stand-in for another module's gantt build context: what one build of a gantt page reads (page, gantt, settings).
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.ResourceComponent;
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
    private final GanttFilterArg filterArg;
    private final List<ResourceComponent> resourceComp = new ArrayList<>();

    public GanttBuildContext(String requestId, String pageId, String billFormId, String dataModelType, DynamicObject ganttSourceObj,
            DynamicObject jobViewSchemObj, GanttViewSchemModel viewSchemModel, GanttCycleModel cycleModel, GanttFilterArg filterArg) {
        this.requestId = requestId;
        this.pageId = pageId;
        this.billFormId = billFormId;
        this.dataModelType = dataModelType;
        this.ganttSourceObj = ganttSourceObj;
        this.jobViewSchemObj = jobViewSchemObj;
        this.viewSchemModel = viewSchemModel;
        this.cycleModel = cycleModel;
        this.filterArg = filterArg;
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

    public GanttFilterArg getFilterArg() {
        return filterArg;
    }

    /** The left rows built so far. */
    public List<ResourceComponent> getResourceComp() {
        return resourceComp;
    }

    /** Whether the job view scheme shows risks (its showrisk). */
    public boolean getShowRisk() {
        return jobViewSchemObj.getBoolean("showrisk");
    }
}
