/*
 * Opens a copy of the WBS on the clicked gantt row in a new main tab, and refreshes the gantt
 * after that tab closes. Unlike the task copy, the form id is fixed to pmts_wbs, and the row's
 * object id is used directly as the source key without loading the record first. The form opens in
 * add-new status with iscopy true and isCopyRelateEntity false.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttevent.itf.IGanttCommandClosedCallBack;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CopyWbsCommand extends AbstractGanttCommand implements IGanttCommandClosedCallBack {

	@Override
	public void execute(GanttCommandContext ganttCommandContext) {
		GanttRowDataModel ganttRowDataModel = GanttUtils.getRowDataModel(ganttCommandContext.getFilterArg().getFilterDataJson());
		showCopyDataForm(ganttCommandContext.getView(), ganttRowDataModel.getObjId(), (AbstractFormPlugin) ganttCommandContext.getPlugin());
	}

	private static void showCopyDataForm(IFormView view, Object id, AbstractFormPlugin plugin) {

		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter.setPermissionEntityId(null);
		baseShowParameter.setFormId("pmts_wbs");
		baseShowParameter.getOpenStyle().setTargetKey("tabap");
		baseShowParameter.setParentFormId(view.getFormShowParameter().getParentFormId());
		baseShowParameter.setStatus(OperationStatus.ADDNEW);
		baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		baseShowParameter.getCustomParams().put("iscopy", Boolean.TRUE);
		baseShowParameter.getCustomParams().put("isCopyRelateEntity", Boolean.FALSE);
		// The action key "copywbs" equals getCommondNumber, and the callback is bound to the gantt
		// plugin rather than to this command.
		baseShowParameter.setCloseCallBack(new CloseCallBack(plugin, "copywbs"));
		baseShowParameter.setPkId(id);
		view.showForm(baseShowParameter);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// The refresh runs on every close of the copy tab, without checking what happened there.
		GanttUtils.ganttRefresh(closedCallBackEvent.getView());
	}
	
	@Override
	public String getCommondName() {
		return ResManager.loadKDString("复制", "CopyWbsCommand_0", "mmc-fmm-formplugin");
	}

	@Override
	public String getCommondNumber() {
		return "copywbs";
	}
}
