/*
 * Guards the "change" operation on a project form by cancelling it with a tip in three cases. The
 * first is a project stored as disabled. When the project has changeneedapply set, the operation
 * is also cancelled if any change application for it has a billstatus other than "C", or if it has
 * no change application at all. Other operations pass through unchecked.
 */
package kd.pmc.pmpd.formplugin.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectChangeFormPlugin extends AbstractFormPlugin {

	private static final String KEY_CHANGE = "change";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		if (StringUtils.equals(KEY_CHANGE, formOperate.getOperateKey())) {
			checkProjectChange(args);
		}
	}

	private void checkProjectChange(BeforeDoOperationEventArgs args) {
		// 查询项目启用状态及是否启用变更控制 changeneedapply
		Object projectId = getModel().getValue("id");
		// Reads the stored project row, so the checks use saved values rather than unsaved edits
		// on the form.
		DynamicObject project = QueryServiceHelper.queryOne("pmpd_project", "id, enable, changeneedapply",
				new QFilter[] { new QFilter("id", "=", projectId) });
		if (!project.getBoolean("enable")) {
			this.getView().showTipNotification(ResManager.loadKDString("项目已禁用。", "ProjectChangeFormPlugin_0", "mmc-fmm-formplugin"));
			args.setCancel(true);
			return;
		}
		// 如果项目启用变更控制，存在未审核的变更申请时不能变更
		if (project.getBoolean("changeneedapply")) {
			QFilter projectFilter = new QFilter("project", "=", projectId);
			QFilter statusFilter = new QFilter("billstatus", "!=", "C");
			if (QueryServiceHelper.exists("pmpd_changeprojectapply", new QFilter[] { projectFilter, statusFilter })) {
				this.getView().showTipNotification(ResManager.loadKDString("当前项目存在未审核的变更申请。", "ProjectChangeFormPlugin_1", "mmc-fmm-formplugin"));
				args.setCancel(true);
				return;
			}
			// 查询项目下是否有变更申请，没有也不允许点变更
			if (!QueryServiceHelper.exists("pmpd_changeprojectapply", new QFilter[] { projectFilter })) {
				this.getView().showTipNotification(ResManager.loadKDString("当前项目不存在变更申请。", "ProjectChangeFormPlugin_2", "mmc-fmm-formplugin"));
				args.setCancel(true);
			}
		}
	}
}
