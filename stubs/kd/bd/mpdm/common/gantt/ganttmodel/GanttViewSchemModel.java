// Stand-in for another module's gantt view scheme: its crosses and the time axis.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GanttViewSchemModel {
    private final Map<String, GanttCrossModel> corssSet = new LinkedHashMap<>();
    private int timelineFillType;
    private long start;
    private long end;
    private int isLineShowType;
    private long rankStart;
    private final List<GanttYLinesModel> yLinesList = new ArrayList<>();
    private boolean isZebraStripes;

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

    public void setIsLineShowType(int isLineShowType) {
        this.isLineShowType = isLineShowType;
    }

    public long getRankStart() {
        return rankStart;
    }

    public void setRankStart(long rankStart) {
        this.rankStart = rankStart;
    }

    public List<GanttYLinesModel> getyLinesList() {
        return yLinesList;
    }

    public void setIsZebraStripes(boolean isZebraStripes) {
        this.isZebraStripes = isZebraStripes;
    }
}
