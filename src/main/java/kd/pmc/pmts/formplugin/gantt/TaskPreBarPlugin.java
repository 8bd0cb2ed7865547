/*
 * List plugin for a task-pre gantt page. preOpenForm blocks opening when the user lacks query
 * permission on "pmts_task". Outside three listed client context paths, it also blocks opening
 * unless the root org's "keyresmanage" app parameter is true. afterCreateNewData registers, per
 * billFormId, the gantt adjust command, the drop command and four right-click menus, each bound to
 * a command class. When the edit or bind dialog is confirmed, closedCallBack calls adjustData,
 * which reloads the task, applies the returned changes, runs "sysbillresource" and refreshes the
 * gantt; scale toolbar clicks and any property change also refresh it.
 */
package kd.pmc.pmts.formplugin.gantt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttEventSingleton;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskMoveSingleton;
import kd.bd.mpdm.common.gantt.util.GanttMenusUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.form.control.Button;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmc.pmts.business.helper.TaskPreHelper;

/**
 * 项目任务清单插件
 */
public class TaskPreBarPlugin extends AbstractListPlugin {

	private static final Log logger = LogFactory.getLog(TaskPreBarPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Item clicks on "toolbarap" and "toolbarap1" reach itemClick; each button gets a click
		// listener only if that control exists on this form.
		addItemClickListeners("toolbarap");// （页面控件Tag）
		Button tblDel = this.getView().getControl("tbldel");
		Button tblRefresh = this.getView().getControl("tblrefresh");
		Button print = this.getView().getControl("print");
		Button printPreView = this.getView().getControl("printpreview");
		Button printview = this.getView().getControl("printview");
		Button printSet = this.getView().getControl("printset");
		Button tblLog = this.getView().getControl("tbllog");
		Button showSet = this.getView().getControl("showset");
		Button tblVersionType = this.getView().getControl("tblversiontype");

		if (null != tblDel) {
			tblDel.addClickListener(this);
		}
		if (null != print) {
			print.addClickListener(this);
		}
		if (null != printPreView) {
			printPreView.addClickListener(this);
		}
		if (null != printSet) {
			printSet.addClickListener(this);
		}
		if (null != tblRefresh) {
			tblRefresh.addClickListener(this);
		}
		if (null != tblLog) {
			tblLog.addClickListener(this);
		}
		if (null != showSet) {
			showSet.addClickListener(this);
		}
		if (null != tblVersionType) {
			tblVersionType.addClickListener(this);
		}
		if (null != printview) {
			printview.addClickListener(this);
		}
		addItemClickListeners("toolbarap1");
	}

	/**
	 * 打开页面前事件：校验查询权限和关键资源管理参数
	 * 
	 * @param e 事件对象
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);

		// 控制查询权限
		String appId = "pmts";
		long userId = UserServiceHelper.getCurrentUserId();
		long orgId = RequestContext.get().getOrgId();
		// A result of 0 is treated as no permission; the permission item id is passed as is.
		int res = PermissionServiceHelper.checkPermission(userId, orgId, appId, "pmts_task",
				"47150e89000000ac");
		// 判断查询权限
		if (res == 0) {
			String info = ResManager.loadKDString("无“项目任务清单”的“查询”权限，请联系管理员。", "TaskPreBarPlugin_7", "mmc-fmm-formplugin",
					new Object[0]);
			// 存在错误信息，则取消打开页面
			e.setCancelMessage(info);
			e.setCancel(true);
			return;
		}

		// 指定环境下跳过关键资源管理参数校验
		String clientFullContextPath = RequestContext.get().getClientFullContextPath();
		// For clients whose full context path contains one of these three paths, the key-resource
		// parameter check is skipped entirely.
		if (!clientFullContextPath.contains("dev.example:1024/feature_sit_scm")
				&& !clientFullContextPath.contains("dev.example:1024/patchscm")
				&& !clientFullContextPath.contains("localhost:8080/ierp")) {
			Object keyresmanageObj = SystemParamServiceHelper.loadAppParameterFromCache(
					new AppParam("25UOO50T1AI2",
							Long.valueOf(OrgUnitServiceHelper.getRootOrgId())),
					"keyresmanage");
			// A missing parameter counts as false, so the page is refused.
			boolean isKeyResource = null == keyresmanageObj ? false : (Boolean) keyresmanageObj;
			if (!isKeyResource) {
				String info = ResManager.loadKDString("使用统一资源配置需启用项目资源参数-启用关键资源管理。", "TaskPreBarPlugin_6",
						"mmc-fmm-formplugin", new Object[0]);
				// 存在错误信息，则取消打开页面
				e.setCancelMessage(info);
				e.setCancel(true);
			}
		}
	}

	/**
	 * 过滤条初始化事件
	 * 
	 * @param args 过滤条初始化事件参数
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
	}

	/**
	 * 控件单击事件
	 * 
	 * @param evt 控件单击事件参数
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		Object obj = evt.getSource();
		if (obj instanceof Toolbar) {
			// 点击周月日的时候刷新甘特图
			Set<String> set = new HashSet<>(16);
			// Week, month, day and hour keys, plus any key starting with "bar_scale", trigger a
			// gantt refresh; other toolbar items do nothing here.
			set.add("bar_dependweek");
			set.add("bar_dependmonth");
			set.add("bar_dependday");
			set.add("bar_dependhour");
			String itemKey = evt.getItemKey();
			if (set.contains(itemKey) || itemKey.startsWith("bar_scale")) {
				TaskPreHelper.ganttRefresh(this.getView());
			}
		}

	}

	/**
	 * 窗口关闭前事件
	 * 
	 * @param e 事件对象
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
	}

	/**
	 * 绑定数据前事件
	 * 
	 * @param e 事件对象
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	/**
	 * 创建新数据事件：注册甘特图调整命令、拖拽事件和任务右键菜单
	 * 
	 * @param e 事件对象
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 获取父页面传入的参数
		ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// billFormId scopes every registration below and is appended to "pmts_task_pre_" to form
		// the menu group key.
		String billFormId = formShowParameter.getBillFormId();
		logger.info("kd.pmc.pmts.formplugin.gantt.TaskPreBarPlugin.afterCreateNewData adjustTask start.");
		GanttTaskMoveSingleton.getSingleInstance().registerAdjustCommandNew("pmts_task_pre", billFormId,
				"kd.pmc.pmts.formplugin.gantt.AdjustTaskPreCommand");
		//右侧内容绑定左侧拖拽动作
		GanttEventSingleton.getSingleInstance().registerEventCommand("dropInSide", billFormId,
				"kd.pmc.pmts.formplugin.gantt.BindSourceCommand");
		// 查看详情
		GanttMenusUtils.registerTaskMenums(ResManager.getLocaleString(
				ResManager.loadKDString("详情", "TaskPreBarPlugin_0", "mmc-fmm-formplugin", new Object[0]), "", ""),
				"taskprebarviewdetail", 0,
				"pmts_task_pre".concat("_").concat(billFormId));
		GanttEventSingleton.getSingleInstance().registerEventCommand("taskprebarviewdetail", billFormId,
				"kd.pmc.pmts.formplugin.gantt.PmtsTaskPreViewCommand");
		// 删除
		GanttMenusUtils.registerTaskMenums(ResManager.getLocaleString(
				ResManager.loadKDString("删除", "TaskPreBarPlugin_1", "mmc-fmm-formplugin", new Object[0]), "", ""),
				"taskprebardelete", 1,
				"pmts_task_pre".concat("_").concat(billFormId));
		GanttEventSingleton.getSingleInstance().registerEventCommand("taskprebardelete", billFormId,
				"kd.pmc.pmts.formplugin.gantt.PmtsTaskPreDeleteCommand");
		// 编辑
		GanttMenusUtils.registerTaskMenums(ResManager.getLocaleString(
				ResManager.loadKDString("编辑", "TaskPreBarPlugin_2", "mmc-fmm-formplugin", new Object[0]), "", ""),
				"taskprebardeit", 2,
				"pmts_task_pre".concat("_").concat(billFormId));
		GanttEventSingleton.getSingleInstance().registerEventCommand("taskprebardeit", billFormId,
				"kd.pmc.pmts.formplugin.gantt.PmtsTaskPreEditCommand");
		// 资源负荷
		GanttMenusUtils.registerTaskMenums(ResManager.getLocaleString(
				ResManager.loadKDString("资源负荷", "TaskPreBarPlugin_3", "mmc-fmm-formplugin", new Object[0]), "", ""),
				"taskprebarresourceload", 3,
				"pmts_task_pre".concat("_").concat(billFormId));
		GanttEventSingleton.getSingleInstance().registerEventCommand("taskprebarresourceload", billFormId,
				"kd.pmc.pmts.formplugin.gantt.PmtsTaskPreResourceLoadCommand");
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionKey = closedCallBackEvent.getActionId();
		// Edit and bind-source dialogs share one handler; any other action id is ignored.
		switch (actionKey) {
		case "PmtsTaskPreEditCommandCloseAction":
		case "BindSourceCommandCloseAction":
			Map<String, Object> returnDataMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
			// isbtnok must be present and true; a dialog closed any other way leaves the task
			// unchanged.
			if (null != returnDataMap && null != returnDataMap.get("isbtnok")
					&& (boolean) returnDataMap.get("isbtnok")) {
				adjustData(returnDataMap);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 绑定数据后事件
	 * 
	 * @param e 事件对象
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 缓存信息
		TaskPreHelper.cacheInfo(this.getView());
	}

	/**
	 * 根据返回数据调整任务并执行资源同步操作
	 * 
	 * @param adjustedTaskPreSourceEntryDataMap 调整后的数据
	 */
	private void adjustData(Map<String, Object> adjustedTaskPreSourceEntryDataMap) {
		TaskPreHelper taskPreHelper = new TaskPreHelper();
		Long taskid = Long.valueOf(String.valueOf(adjustedTaskPreSourceEntryDataMap.get("taskid")));
		Long mpdmresourceid = Long.valueOf(String.valueOf(adjustedTaskPreSourceEntryDataMap.get("mpdmresourceid")));
		Long opUserId = UserServiceHelper.getCurrentUserId();
		QFilter qFilter = new QFilter("id", "=", taskid);
		DynamicObject taskBill = BusinessDataServiceHelper.loadSingle("pmts_task_pre", qFilter.toArray());
		// If the task no longer exists, a notice is shown and nothing is saved or refreshed.
		if (null == taskBill) {
			String messge = ResManager.loadKDString("所选任务不存在。", "TaskPreBarPlugin_4", "mmc-fmm-formplugin",
					new Object[0]);
			this.getView().showTipNotification(messge);
			return;
		}
		// The loaded bill is changed in memory first and only persisted by the "sysbillresource"
		// operation below.
		taskPreHelper.adjustTaskPre(taskBill, mpdmresourceid, adjustedTaskPreSourceEntryDataMap, opUserId);
		List<DynamicObject> list = new ArrayList<>(10);
		list.add(taskBill);
		OperateOption saveOption = TaskPreHelper.getOperateOption();
		logger.info("kd.pmc.pmts.formplugin.gantt.TaskPreBarPlugin.adjustData sysbillresource start");
		// The success notice and refresh follow only when the operation succeeds.
		OperationResult result = OperationServiceHelper.executeOperate("sysbillresource", "pmts_task_pre",
				list.toArray(new DynamicObject[0]), saveOption);
		logger.info("kd.pmc.pmts.formplugin.gantt.TaskPreBarPlugin.adjustData sysbillresource end");
		if (!result.isSuccess()) {
			this.getView().showOperationResult(result);
			return;
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaskPreBarPlugin_5", "mmc-fmm-formplugin",
				new Object[0]));
		TaskPreHelper.ganttRefresh(this.getView());
	}

	/**
	 * 值变化事件
	 * 
	 * @param e 事件对象
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Any field change, including filter values, redraws the gantt.
		TaskPreHelper.ganttRefresh(this.getView());
	}


}
