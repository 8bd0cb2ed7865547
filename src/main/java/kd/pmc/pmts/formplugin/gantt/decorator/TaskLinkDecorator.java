/*
 * Deprecated link decorator that builds its model through the parent and exposes the text of a
 * held builder through getCrosObjectAndType.
 */
package kd.pmc.pmts.formplugin.gantt.decorator;

import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttCrossModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttDecorator;

@Deprecated
public class TaskLinkDecorator extends AbstractGanttDecorator {

    /**
     * The builder comes from the parent's getStrBuilder at construction and is kept for the life
     * of the instance.
     */
    private final StringBuilder strBuilder = getStrBuilder();
    private final static String TASKRELATION_ONE = "1";
    private final static String TASKRELATION_TWO = "2";
    private final static String TASKRELATION_THREE = "3";
    private final static String TASKRELATION_FOUR = "4";

    @Override
    public void createGanttModel() {
        super.createGanttModel();
    }

    /**
     * Returns the builder's current text. Neither the schedule type nor the cross-model map is
     * read.
     */
    public String getCrosObjectAndType(String scheduletypeValue, Map<String, GanttCrossModel> ganttCrossModelMap) {
        return strBuilder.toString();
    }
}
