// Stand-in for another module's gantt command base: a command class registered by key, run by GanttListPlugin on a gantt event.
package kd.bd.mpdm.common.gantt.ganttevent.itf;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bos.exception.KDBizException;

public abstract class AbstractGanttCommand {
    protected GanttLogModel ganttLogModel;
    protected String errorMsg;

    public abstract void execute(GanttCommandContext ctx) throws KDBizException;

    public abstract String getCommondName();

    public abstract String getCommondNumber();
}
