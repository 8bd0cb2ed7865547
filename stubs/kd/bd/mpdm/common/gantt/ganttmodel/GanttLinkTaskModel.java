// Stand-in for another module's gantt link between two bars (dependency line): from a side of one bar to a side of another (a fastjson bean).
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.Objects;

public class GanttLinkTaskModel {
    private String taskId;
    private String taskLinkId;
    /** The side of the bar taskId the line leaves: left (start) or right (end). */
    private String startLinePosType;
    /** The side of the bar taskLinkId the line reaches: left (start) or right (end). */
    private String endLinePosType;

    public GanttLinkTaskModel() {
    }

    public GanttLinkTaskModel(String taskId, String taskLinkId, String startLinePosType, String endLinePosType) {
        this.taskId = taskId;
        this.taskLinkId = taskLinkId;
        this.startLinePosType = startLinePosType;
        this.endLinePosType = endLinePosType;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskLinkId() {
        return taskLinkId;
    }

    public void setTaskLinkId(String taskLinkId) {
        this.taskLinkId = taskLinkId;
    }

    public String getStartLinePosType() {
        return startLinePosType;
    }

    public void setStartLinePosType(String startLinePosType) {
        this.startLinePosType = startLinePosType;
    }

    public String getEndLinePosType() {
        return endLinePosType;
    }

    public void setEndLinePosType(String endLinePosType) {
        this.endLinePosType = endLinePosType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GanttLinkTaskModel)) {
            return false;
        }
        GanttLinkTaskModel other = (GanttLinkTaskModel) o;
        return Objects.equals(taskId, other.taskId) && Objects.equals(taskLinkId, other.taskLinkId)
                && Objects.equals(startLinePosType, other.startLinePosType) && Objects.equals(endLinePosType, other.endLinePosType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(taskId, taskLinkId, startLinePosType, endLinePosType);
    }
}
