package kd.pmc.pmts.formplugin.gantt.extend;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttComponent;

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
     * 子区间查询，默认不生成子区间
     */
    public void getTaskSubsectionCross(GanttTaskModel ganttTaskModel, List<GanttTaskModel> subsectionTasks) {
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
