// Stand-in for another module's gantt cross types: the plan bar and the baseline (target) bar.
package kd.bd.mpdm.common.gantt.enums;

public enum GanttCrossTypeEnum {
    PLAN("plan"), TARGET("target");

    private final String value;

    GanttCrossTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
