/*
 * Deletes task-pre data through TaskPreHelper.deleteData inside a new transaction, then refreshes
 * the gantt view. A non-blank error message from the helper ends the command early and skips the
 * refresh. Any exception marks the transaction for rollback and is rethrown.
 */
package kd.pmc.pmts.formplugin.gantt;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.pmc.pmts.business.helper.TaskPreHelper;

public class PmtsTaskPreDeleteCommand extends AbstractGanttCommand {
    @Override
    public void execute(GanttCommandContext ctx) throws KDBizException {
        this.ganttLogModel = new GanttLogModel();

        try (TXHandle h = TX.requiresNew()) {
            try {
                TaskPreHelper helper = new TaskPreHelper();

                errorMsg = helper.deleteData(ctx, ganttLogModel);
                if (StringUtils.isNotBlank(errorMsg)) {
                    return;
                }
            } catch (Exception ex) {
                h.markRollback();
                throw ex;
            }
        }
        // Runs only after the transaction handle has closed, and only when deleteData returned no
        // error message.
        TaskPreHelper.ganttRefresh(ctx.getView());

    }

    @Override
    public String getCommondNumber() {
        // This key identifies the command, while getCommondName returns the localized label.
        return "taskprebardelete";
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("删除", "PmtsTaskPreDeleteCommand_0", "mmc-fmm-formplugin");
    }
}
