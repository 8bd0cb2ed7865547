/*
 * List plugin that imports milestone template data into a task Gantt chart. The importbytpl
 * operation opens a modal picker form. Its close callback receives the chosen template, entries
 * and target nodes, imports the template into each node, then shows a notice and refreshes the
 * Gantt.
 */
package kd.pmc.pmts.formplugin.bill;

import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.pmc.pmts.business.helper.MileStoneTplHelper;
import kd.pmc.pmts.common.util.BindOrderUtils;

/**
 * 任务单.甘特图插件类，导入标签
 */
public class TaskGanttImportPlugin extends AbstractListPlugin {

	/**
	 * 导入模板
	 */
	public static final String IMPORTBYTPL = "importbytpl";

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		String operateKey = eventArgs.getOperateKey();
		if (StringUtils.equals(IMPORTBYTPL, operateKey)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("fmm_importbyplantpl");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The close callback id is the same as the operation key, so closedCallBack can match
			// the returned data to this dialog.
			showParameter.setCloseCallBack(new CloseCallBack(this, IMPORTBYTPL));
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		if (StringUtils.equals(IMPORTBYTPL, actionId)) {
			Object returnData = event.getReturnData();
			// When no data is returned, the callback ends with no import and no notification.
			if (returnData == null) {
				return;
			}
			Map<String, Object> returnMap = (Map<String, Object>) returnData;
			long tplId = (long) returnMap.get("tplId");
			List<Long> entryIdList = (List<Long>) returnMap.get("entryIdList");
			// 导入到指定节点
			List<String> selectedNodeList = (List<String>) returnMap.get("nodeIdList");
			long projectId = BindOrderUtils.getProjectId(this.getView());
			for (String nodeStr : selectedNodeList) {
				long objId = Long.parseLong(nodeStr);
				// A node whose id equals the project id is passed as 0, so choosing the project
				// root imports at project level; any other node id is passed unchanged. Example:
				// project 100 with nodes 100 and 205 imports first with 0, then with 205.
				MileStoneTplHelper.importTplDatas(this.getView(), tplId, projectId, projectId == objId ? 0 : objId,
						entryIdList);
			}
			// The success notice and the Gantt refresh run once, after all selected nodes are
			// processed.
			this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "TaskGanttImportPlugin_2",
					"mmc-fmm-formplugin", new Object[0]));
			GanttUtils.ganttRefresh(this.getView());
		}
	}

	/**
	 * 判断套件是否已导入
	 */
	protected boolean isImport(long tplId, long projectId) {
		return MileStoneTplHelper.isImport(tplId, projectId);
	}

	/**
	 * 导入套件数据
	 */
	protected void importDatas(long tplId, long projectId) {
	}

}
