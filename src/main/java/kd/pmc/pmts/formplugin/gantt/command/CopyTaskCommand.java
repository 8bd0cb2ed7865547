/*
 * Opens a copy of the task on the clicked gantt row in a new main tab, and refreshes the gantt
 * once that tab closes. execute loads the task from pmts_task by the row's object id and wraps it
 * in a collection. It hands that collection to invokeCopyOperation, which takes the first
 * element's primary key and passes it on to showCopyDataForm. The copy form opens in add-new
 * status with the source key set and iscopy true, while isCopyRelateEntity is false.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttevent.itf.IGanttCommandClosedCallBack;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CopyTaskCommand extends AbstractGanttCommand implements IGanttCommandClosedCallBack {

	@Override
	public void execute(GanttCommandContext ganttCommandContext) {
		GanttRowDataModel ganttRowDataModel = GanttUtils.getRowDataModel(ganttCommandContext.getFilterArg().getFilterDataJson());
		// Exactly one loaded task is added on this path, so the empty-collection branch in
		// invokeCopyOperation is not reached from execute.
		DynamicObjectCollection taskColl = new DynamicObjectCollection();
		String taskId = ganttRowDataModel.getObjId();
		DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "pmts_task");
		taskColl.add(task);
		invokeCopyOperation(ganttCommandContext, taskColl);
	}
	/**
	 * 以集合中的第一个任务打开复制界面，集合为空时提示错误
	 * 
	 * @param ganttCommandContext
	 * @param taskColl            待复制的任务集合
	 */
	private void invokeCopyOperation(GanttCommandContext ganttCommandContext, DynamicObjectCollection taskColl) {
		IFormView view = ganttCommandContext.getView();
		if (taskColl.size() <= 0) {
			view.showErrorNotification(
					ResManager.loadKDString("请确保选中的记录包含任务进度计划，方可进行后续操作。", "CopyTaskCommand_0", "mmc-fmm-formplugin"));
			return;
		}

		showCopyDataForm(view, taskColl.get(0).getPkValue(), (AbstractFormPlugin) ganttCommandContext.getPlugin());
	}

	private static void showCopyDataForm(IFormView view, Object id, AbstractFormPlugin plugin) {

		// The current view must be a ListView. Its entity type, not a fixed id, decides which form
		// the copy opens in.
		ListView listview = (ListView) view;
		String entityTypeId = listview.getEntityTypeId();
		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter.setPermissionEntityId(null);
		baseShowParameter.setFormId(entityTypeId);
		baseShowParameter.getOpenStyle().setTargetKey("tabap");
		baseShowParameter.setParentFormId(view.getFormShowParameter().getParentFormId());
		baseShowParameter.setStatus(OperationStatus.ADDNEW);
		baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		baseShowParameter.getCustomParams().put("iscopy", Boolean.TRUE);
		baseShowParameter.getCustomParams().put("isCopyRelateEntity", Boolean.FALSE);
		// The callback is bound to the gantt plugin, not to this command, with the action key
		// "copyTask", the same string getCommondNumber returns.
		baseShowParameter.setCloseCallBack(new CloseCallBack(plugin, "copyTask"));
		baseShowParameter.setPkId(id);
		view.showForm(baseShowParameter);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// The gantt is reloaded from the closing event's view, whether or not a copy was saved.
		GanttUtils.ganttRefresh(closedCallBackEvent.getView());
	}
	
	@Override
	public String getCommondName() {
		return ResManager.loadKDString("复制", "CopyTaskCommand_1", "mmc-fmm-formplugin");
	}

	@Override
	public String getCommondNumber() {
		return "copyTask";
	}
}
