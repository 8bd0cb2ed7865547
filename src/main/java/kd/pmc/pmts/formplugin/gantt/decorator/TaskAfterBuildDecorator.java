/*
 * Deprecated after-build decorator whose decorator method only passes the data map to the parent's
 * handling and adds nothing of its own.
 */
package kd.pmc.pmts.formplugin.gantt.decorator;

import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractAfterBuildDecorator;

@Deprecated
public class TaskAfterBuildDecorator extends AbstractAfterBuildDecorator {
    @Override
    public void decorator(Map<String, Object> data) {
        super.decorator(data);
    }
}
