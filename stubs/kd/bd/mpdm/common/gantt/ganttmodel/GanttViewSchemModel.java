// Stand-in for another module's gantt view scheme: its crosses and the time axis.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.LinkedHashMap;
import java.util.Map;

public class GanttViewSchemModel {
    private final Map<String, GanttCrossModel> corssSet = new LinkedHashMap<>();
    private int timelineFillType;
    private long start;
    private long end;

    public Map<String, GanttCrossModel> getCorssSet() {
        return corssSet;
    }

    public int getTimelineFillType() {
        return timelineFillType;
    }

    public void setTimelineFillType(int timelineFillType) {
        this.timelineFillType = timelineFillType;
    }

    public long getStart() {
        return start;
    }

    public void changeStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void changeEnd(long end) {
        this.end = end;
    }
}
