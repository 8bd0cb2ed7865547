// Stand-in for another module's gantt cycle settings: per cross, the fields a bar's start and end come from.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.util.LinkedHashMap;
import java.util.Map;

public class GanttCycleModel {
    private final Map<String, String[]> ganttBarTimeMap = new LinkedHashMap<>();
    private String taskUpFlag;

    public Map<String, String[]> getGanttBarTimeMap() {
        return ganttBarTimeMap;
    }

    /** The fields as configured; the stand-in's bars take their times from them unchanged. */
    public Map<String, String[]> getGanttBarOrginTimeMap() {
        return ganttBarTimeMap;
    }

    public String getTaskUpFlag() {
        return taskUpFlag;
    }
}
