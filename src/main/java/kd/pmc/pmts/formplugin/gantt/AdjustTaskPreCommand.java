/*
 * Saves a Gantt drag change. TaskPreHelper.updateData applies it in a new transaction, records it
 * in a fresh GanttLogModel, and its message is kept in the inherited errorMsg. A non-blank message
 * refreshes the chart, shows the error and returns early. An exception marks the transaction for
 * rollback and rethrows. Otherwise the chart is refreshed after the transaction closes.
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
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.pmc.pmts.business.helper.TaskPreHelper;

/**
 * 
 * 描述:甘特图拖拽修改后台保存
 */

public class AdjustTaskPreCommand extends AbstractGanttCommand {
	
	//日志引入
	private static Log logger = LogFactory.getLog(AdjustTaskPreCommand.class);
	
	/**
	 * 描述:执行逻辑
	 * @param ctx
	 * @throws KDBizException
	 */
	public void execute(GanttCommandContext ctx) throws KDBizException {
		logger.info("AdjustTaskPreCommand execute start.");
		ganttLogModel = new GanttLogModel();
		
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				TaskPreHelper taskPreHelper = new TaskPreHelper();
				// errMsg不为空表示有异常信息
				String msg = taskPreHelper.updateData(ctx, ganttLogModel);
				errorMsg = msg;
				
				// 存在错误时刷新甘特图并提示错误
				if(StringUtils.isNotBlank(msg)) {
					TaskPreHelper.ganttRefresh(ctx.getView());
					IFormView view = ctx.getView();
					view.showErrorNotification(msg);
					return;
				}
				
			} catch (Exception e) {
				// Marking rollback before rethrowing keeps a partial update from being committed
				// when the handle closes.
				txHandle.markRollback();
				throw e;
			}
		}
		// 事务结束后刷新甘特图
		TaskPreHelper.ganttRefresh(ctx.getView());
	}

	/**
	 * 描述:按钮显示名称
	 */
	public String getCommondName() {
		return ResManager.loadKDString("左右拖拽", "AdjustTaskPreCommand_0", "mmc-fmm-formplugin",new Object[0]);
	}

	/**
	 * 描述:按钮编码
	 */
	public String getCommondNumber() {
		// The key that identifies this command, separate from the display name loaded above.
		return "adjustTask";
	}

}
