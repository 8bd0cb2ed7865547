/*
 * Splits one gantt cross into one sub-cross per subsection row. ChangeTaskCrossExtend sets the
 * component, then calls decoratorSubTask, which subclasses implement. getTaskSubsectionCross
 * builds plan sub-crosses from the component's subsectionentry rows, then uses setCrossLableToNull
 * and setGanttLabel so only the last sub-cross carries the labels.
 */
package kd.pmc.pmts.formplugin.gantt.extend;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.enums.GanttCrossTypeEnum;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttComponent;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 任务子区间扩展：按任务的分段（子区间）把一个任务条拆成多个子区间条，子类决定拆分方式
 */
public abstract class TaskSubCrossExtend {

    private AbstractGanttComponent component = null;

    public void setGanttDecorator(AbstractGanttComponent mComponent) {
        this.component = mComponent;
    }

    public AbstractGanttComponent getComponent() {
        return component;
    }

    public abstract void decoratorSubTask(GanttTaskModel ganttTaskModel, List<GanttTaskModel> subsectionTasks);

    /**
     * 子区间查询（按分段计划日期）：计划横道每个分段一个子区间，首段可从左侧连线、末段可从右侧连线，标签只在末段显示
     */
    public void getTaskSubsectionCross(GanttTaskModel ganttTaskModel, List<GanttTaskModel> subsectionTasks) {
        // Crosses of any other type get no sub-crosses here, so ChangeTaskCrossExtend leaves them
        // unchanged.
        if (!GanttCrossTypeEnum.PLAN.getValue().equals(ganttTaskModel.getCrossType())) {
            return;
        }
        DynamicObjectCollection subsectionEntrys = component.getDynobj().getDynamicObjectCollection("subsectionentry");
        // The prefix joins request id, cross object, cross type and task pk, so each sub-cross id
        // is unique per task and cross type once the entry id is appended.
        String prefix = component.getContext().getRequestId() + ganttTaskModel.getCrossObj() + "_" + ganttTaskModel.getCrossType() + "_"
                + component.getDynobj().getPkValue() + "_";
        int size = subsectionEntrys.size();
        for (int i = 0; i < size; i++) {
            DynamicObject subsectionEntry = subsectionEntrys.get(i);
            Date startDate = subsectionEntry.getDate("subplanstartdate");
            Date endDate = subsectionEntry.getDate("subsubplanenddate");
            // Rows missing a date are skipped, but i still counts them, so if the last row is
            // skipped no sub-cross gets the right line or the labels.
            if (startDate == null || endDate == null) {
                continue;
            }
            GanttTaskModel subTaskModel = new GanttTaskModel();
            // Copies the original cross first, then overrides id, dates and flags, so its other
            // display settings carry over.
            GanttDataUtils.copyProperties(subTaskModel, ganttTaskModel);
            subTaskModel.setTaskSubEntryId(subsectionEntry.getString("id"));
            subTaskModel.setTaskId(prefix + subsectionEntry.getString("id"));
            subTaskModel.setStartDate(startDate.getTime());
            subTaskModel.setEndDate(endDate.getTime());
            subTaskModel.setSubcross(true);
            subTaskModel.setLeftLine(i == 0);
            subTaskModel.setRightLine(i == size - 1);
            setCrossLableToNull(subTaskModel);
            if (i == size - 1) {
                setGanttLabel(subTaskModel);
            } else {
                // Every sub-cross but the last loses the labelContentSet menu item, since it shows
                // no label.
                subTaskModel.setMenus(ganttTaskModel.getMenus().stream().filter(x -> !"labelContentSet".equals(x.getCbNumber()))
                        .collect(Collectors.toList()));
            }
            subsectionTasks.add(subTaskModel);
        }
    }

    /**
     * 子区间不显示标签
     */
    public void setCrossLableToNull(GanttTaskModel ganttTaskModel) {
        ganttTaskModel.setDesc("");
        ganttTaskModel.setInnerDesc("");
        ganttTaskModel.setBotDesc("");
        ganttTaskModel.setRightDesc("");
        ganttTaskModel.setLeftDesc("");
        ganttTaskModel.setTitle("");
    }

    /**
     * 子区间显示任务条（同一区间类型）的标签
     */
    public void setGanttLabel(GanttTaskModel ganttTaskModel) {
        // Scans all component crosses of the same cross type, so when several match, the labels of
        // the last one win.
        for (GanttTaskModel task : component.getGanttTaskModel()) {
            if (task.getCrossType() != null && task.getCrossType().equals(ganttTaskModel.getCrossType())) {
                ganttTaskModel.setDesc(task.getDesc());
                ganttTaskModel.setInnerDesc(task.getInnerDesc());
                ganttTaskModel.setBotDesc(task.getBotDesc());
                ganttTaskModel.setRightDesc(task.getRightDesc());
                ganttTaskModel.setLeftDesc(task.getLeftDesc());
                ganttTaskModel.setTitle(task.getTitle());
            }
        }
    }
}
