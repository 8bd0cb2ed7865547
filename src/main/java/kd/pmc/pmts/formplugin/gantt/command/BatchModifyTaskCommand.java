/*
 * Opens the fmm_batchmodifytask form as a modal dialog for the WBS on the clicked gantt row, and
 * refreshes the gantt when that dialog closes. execute reads the row's object id and looks up the
 * WBS's project, then passes both ids to the dialog as strings. closedCallBack is reached through
 * the callback registered under this class's name.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BatchModifyTaskCommand extends AbstractGanttCommand implements ICloseCallBack {

	@Override
	public void execute(GanttCommandContext ganttCommandContext) throws KDBizException {
		GanttRowDataModel ganttRowDataModel = GanttUtils.getRowDataModel(ganttCommandContext.getFilterArg().getFilterDataJson());
		String wbsId = ganttRowDataModel.getObjId();
		// The row id must parse as a long, and a WBS with that id must exist; otherwise getLong
		// below is called on a null result.
		DynamicObject wbsObj = QueryServiceHelper.queryOne("pmts_wbs","projectnum,id",new QFilter[] {new QFilter("id","=",Long.parseLong(wbsId))});
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId("fmm_batchmodifytask");
		billShowParameter.setCustomParam("param_wbs", wbsId);
		billShowParameter.setCustomParam("param_project", String.valueOf(wbsObj.getLong("projectnum")));
		billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The action key is the same string that getCommondNumber returns, and the refresh runs
		// however the dialog was closed.
		billShowParameter.setCloseCallBack(new CloseCallBack(BatchModifyTaskCommand.class.getName(), "batchmodifytask"));
		ganttCommandContext.getView().showForm(billShowParameter);
	}

	@Override
	public String getCommondNumber() {
		return "batchmodifytask";
	}

	@Override
	public String getCommondName() {
		return ResManager.loadKDString("批量修改任务", "BatchModifyTaskCommand_0", "mmc-fmm-formplugin");
	}

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        GanttUtils.ganttRefresh(closedCallBackEvent.getView());
    }
}
