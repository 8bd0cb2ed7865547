/*
 * Splits a target-type Gantt task into one read-only sub-interval per subsection entry, using the
 * entry's baseline plan start and end dates. decoratorSubTask goes straight to the overriding
 * getTaskSubsectionCross. That method seeds each sub-task from the parent through
 * GanttDataUtils.copyProperties, sets its id and dates, and appends it to the caller's list.
 * Labels are handled in two steps: every sub-task has its cross labels cleared, and only the last
 * entry with both baseline dates gets setGanttLabel.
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

public class TaskBaseLineSubCrossExtend extends TaskSubCrossExtend {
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
        // Only tasks whose cross type equals the TARGET value are split; any other task leaves
        // subsectionTasks unchanged.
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
            // An entry missing either baseline date produces no sub-task. The last-entry test
            // below goes by the index of the last entry with both dates, so the last built
            // sub-task gets setGanttLabel.
            if(startDate != null && endDate != null){
                Long starttime = startDate.getTime();
                Long endtime = endDate.getTime();
                //构造任务子区间
                subTaskModel.setAdjustable(false);
                subTaskModel.setIsLine(false);
                subTaskModel.setDraggable(false);
                String entryId = subsectionEntry.getString("id");
                // The id is requestId + crossObj + "_" + crossType + "_" + work id + "_" + entry
                // id; "r", "o", "t", "5" and "9" give "ro_t_5_9".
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
                    // Sub-intervals other than the last keep the parent's menus without the
                    // "labelContentSet" entry.
                    List<GanttEnumModel> menus = ganttTaskModel.getMenus();
                    subTaskModel.setMenus(menus.stream().filter(x-> !x.getCbNumber().equals("labelContentSet")).collect(Collectors.toList()));
                }
                subsectionTasks.add(subTaskModel);
            }
        }
    }
}
