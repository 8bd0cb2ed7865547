/*
 * Deprecated date-line decorator that adds nothing to its parent, AbstractGanttDecorator.
 */
package kd.pmc.pmts.formplugin.gantt.decorator;

import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttDecorator;

@Deprecated
public class TaskDateLineDecorator extends AbstractGanttDecorator {
}
