/*
 * Turns a target-type Gantt task into fixed sub-intervals, one per subsection entry, placed by the
 * baseline plan dates. decoratorSubTask calls the overriding getTaskSubsectionCross. That method
 * seeds each sub-task from the parent with GanttDataUtils.copyProperties, makes it non-adjustable,
 * non-draggable and unlined, and adds it to the caller's list. Every sub-task has its cross labels
 * cleared, and only the last entry with both baseline dates gets setGanttLabel.
 */
package kd.pmc.pmts.formplugin.gantt.extend;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.enums.GanttCrossTypeEnum;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttEnumModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class TaskPreBaseLineSubCrossExtend extends TaskSubCrossExtend {
    @Override
    public void decoratorSubTask(GanttTaskModel ganttTaskModel,List<GanttTaskModel> subsectionTasks){
        getTaskSubsectionCross(ganttTaskModel,subsectionTasks);
    }

    /**
     * 子区间查询（按基线计划日期）
     */
    @Override
    public void getTaskSubsectionCross(GanttTaskModel ganttTaskModel, List<GanttTaskModel> subsectionTasks) {
        DynamicObjectCollection subsectionEntrys = getComponent().getDynobj().getDynamicObjectCollection("subsectionentry");
        // Returns without adding anything unless the task's cross type is the TARGET value.
        if(!GanttCrossTypeEnum.TARGET.getValue().equals(ganttTaskModel.getCrossType())){
            return;
        }
        GanttBuildContext context = getComponent().getContext();
        String requestId = context.getRequestId();
        DynamicObject object = getComponent().getDynobj();
        String id = object.get("id").toString();
        final int size = subsectionEntrys.size();
        int lastIndex = -1;
        for(int j=0;j< size;j++){
            if(subsectionEntrys.get(j).getDate("baseplanstartdate") != null && subsectionEntrys.get(j).getDate("baseplanenddate") != null){
                lastIndex = j;
            }
        }
        for(int i=0;i< size;i++){
            DynamicObject subsectionEntry = subsectionEntrys.get(i);
            GanttTaskModel subTaskModel = new GanttTaskModel();
            GanttDataUtils.copyProperties(subTaskModel,ganttTaskModel);
            subTaskModel.setTaskSubEntryId(subsectionEntry.getString("id"));
            Date startDate = subsectionEntry.getDate("baseplanstartdate");
            Date endDate = subsectionEntry.getDate("baseplanenddate");
            // Entries without both baseline dates are skipped. The label rule below checks the
            // index of the last entry that has both dates, so the last built sub-task is labelled.
            if(startDate != null && endDate != null){
                Long starttime = startDate.getTime();
                Long endtime = endDate.getTime();
                //构造任务子区间
                subTaskModel.setAdjustable(false);
                subTaskModel.setIsLine(false);
                subTaskModel.setDraggable(false);
                String entryId = subsectionEntry.getString("id");
                // For example, requestId "r", crossObj "o", crossType "t", work id "5" and entry
                // id "9" give "ro_t_5_9".
                String taskId = requestId.concat(ganttTaskModel.getCrossObj().concat("_").concat(ganttTaskModel.getCrossType()).concat("_").concat(id).concat("_").concat(entryId));
                subTaskModel.setTaskId(taskId);
                subTaskModel.setStartDate(starttime);
                subTaskModel.setEndDate(endtime);
                //复合区间
                subTaskModel.setSubcross(true);
                //子区间不需要显示的参数
                setCrossLableToNull(subTaskModel);
                //需要在最后一个子区间展现的参数
                if(i== lastIndex){
                    setGanttLabel(subTaskModel);
                }else{
                    // All sub-intervals except the last get the parent's menus with
                    // "labelContentSet" removed.
                    List<GanttEnumModel> menus = ganttTaskModel.getMenus();
                    subTaskModel.setMenus(menus.stream().filter(x-> !x.getCbNumber().equals("labelContentSet")).collect(Collectors.toList()));
                }
                subsectionTasks.add(subTaskModel);
            }
        }
    }
}
