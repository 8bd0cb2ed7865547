// Stand-in for another module's gantt change log: what a command changed.
package kd.bd.mpdm.common.gantt.ganttmodel;

public class GanttLogModel {
}
