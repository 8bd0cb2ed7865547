// Stand-in for another module's gantt areas: the plan area is the chart's bar area.
package kd.bd.mpdm.common.gantt.enums;

public enum GanttAreaTypeEnum {
    PLANAREA
}
