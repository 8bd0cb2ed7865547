/*
 * Deprecated index decorator that inherits all after-build behaviour from its parent unchanged.
 */
package kd.pmc.pmts.formplugin.gantt.decorator;

import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractAfterBuildDecorator;

@Deprecated
public class TaskIndexDecorator extends AbstractAfterBuildDecorator {
}
