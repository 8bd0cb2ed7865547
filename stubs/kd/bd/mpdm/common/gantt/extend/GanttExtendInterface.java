// Stand-in for another module's gantt extension point: hooks a build calls on the extensions listed in the gantt's metadata.
package kd.bd.mpdm.common.gantt.extend;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.GroupComponent;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.ResourceComponent;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.TaskComponent;
import kd.bos.orm.query.QFilter;

public interface GanttExtendInterface {
    /** The gantts (bill form ids) the extension serves. */
    Set<String> getBillFormTag();

    void addEntityField(String entityName, GanttBuildContext context, Set<String> fieldSet);

    void addTaskFilter(String entityName, GanttBuildContext context, List<QFilter> qFilters);

    void addResourceFilter(String entityName, GanttBuildContext context, List<QFilter> qFilters);

    void changeDataAfterBuilder(GanttBuildContext context, List<GanttRowDataModel> rowDataList, List<GanttTaskModel> taskDataList);

    void changeAllDataAfterBuilder(GanttBuildContext context, Map<String, Object> dataMap);

    void changeTaskModel(TaskComponent taskComponent);

    void changeResourceModel(ResourceComponent resourceComponent);

    void changeGroupModel(GroupComponent groupComponent);

    void changeMenusVisiable(ResourceComponent resourceComponent);
}
