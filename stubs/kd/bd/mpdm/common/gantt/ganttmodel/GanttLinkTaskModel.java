// Stand-in for another module's gantt link between two bars (dependency line).
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttLinkTaskModel {
}
