/*
 * Applies a drag adjustment of a gantt task by passing the command context to
 * AdjustPmtsTaskHelper.updateData inside a new transaction of its own, then refreshes the gantt.
 * If the helper returns a non-blank message, it is kept in errorMsg and the command ends before
 * the refresh.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.pmc.pmts.business.helper.AdjustPmtsTaskHelper;

public class AdjustPmtsTaskCommand extends AbstractGanttCommand {

	@Override
	public void execute(GanttCommandContext ganttCommandContext) throws KDBizException {

		// A fresh log model is created on every run, and updateData fills it.
		super.ganttLogModel = new GanttLogModel();
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				this.errorMsg = AdjustPmtsTaskHelper.updateData(ganttCommandContext, ganttLogModel);
				if (StringUtils.isNotBlank(errorMsg)) {
					// 执行错误时返回结果进行相关错误处理
					return;
				}
			} catch (Exception e) {
				// Any exception rolls back the new transaction and is rethrown, so the refresh
				// below is never reached.
				txHandle.markRollback();
				throw e;
			}
		}
		GanttUtils.ganttRefresh(ganttCommandContext.getView());
	}

	@Override
	public String getCommondName() {
		return ResManager.loadKDString("左右拖拽", "AdjustPmtsTaskCommand_0", "mmc-fmm-formplugin");
	}

	@Override
	public String getCommondNumber() {
		return "adjustTask";
	}

}
