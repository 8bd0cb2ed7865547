// Stand-in for another module's gantt group component: a group row; the stand-in's builds make none.
package kd.bd.mpdm.common.gantt.ganttmodel.composite.comp;

public class GroupComponent {
}
