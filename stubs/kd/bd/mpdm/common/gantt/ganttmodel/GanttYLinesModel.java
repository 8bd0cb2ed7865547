// Stand-in for another module's gantt date line: a vertical line of a type at a time.
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttYLinesModel {
    private final String datelinetype;
    private long time;

    public GanttYLinesModel(String datelinetype) {
        this.datelinetype = datelinetype;
    }

    public String getDatelinetype() {
        return datelinetype;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
