/*
 * Entry points for a gantt list plugin: each one takes the plugin and the selected task or WBS
 * rows, then either opens a form through the plugin's view or runs a named operation. Forms open
 * with a close callback bound to the plugin under an action id ("taskcloseback", "confirmdelete"
 * or "close"), so the plugin's close handler continues the flow after the dialog returns.
 * Operations go through executeOperate, which shows the combined error text or a success notice
 * and then redraws the gantt. Selection checks happen here: single-row actions use getOne, and
 * empty selections raise a notification instead of opening anything.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 任务列表（甘特图）操作调用帮助类：按列表选中的任务、WBS打开对应界面或执行操作
 */
public class TaskInvokeOperationHelper {

    /**
     * 删除：只选任务时确认后删除（selfdelete），含WBS时列出将删除的WBS和任务确认（confirmdelete）
     */
    public static void InvokeDeleteOperation(AbstractListPlugin plugin, DynamicObjectCollection tasks, DynamicObjectCollection wbs) {
        IFormView view = plugin.getView();
        // With nothing selected, only a tip is shown and no form or confirm is opened.
        if (tasks.isEmpty() && wbs.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要删除的任务或WBS。", "TaskInvokeOperationHelper_0", "mmc-pmts-business"));
            return;
        }
        // With tasks only, a plain yes/no confirm is used; the answer goes back to the plugin
        // under the callback id selfdelete, and the count in the message is the number of selected
        // tasks.
        if (wbs.isEmpty()) {
            view.showConfirm(ResManager.loadKDString("确认删除选中的%s个任务？", "TaskInvokeOperationHelper_1", "mmc-pmts-business", tasks.size()),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("selfdelete", plugin));
            return;
        }
        // WBS rows are added before task rows, so the confirm form lists them first.
        List<Map<String, Object>> rows = new ArrayList<>(tasks.size() + wbs.size());
        addDeleteRows(rows, wbs, "WBS");
        addDeleteRows(rows, tasks, ResManager.loadKDString("任务", "TaskInvokeOperationHelper_2", "mmc-pmts-business"));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmts_deleteconfirm");
        // The rows are handed to the confirm form as the custom parameter "data"; its result
        // returns to the plugin under confirmdelete.
        showParameter.setCustomParam("data", rows);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "confirmdelete"));
        view.showForm(showParameter);
    }

    /**
     * Each row carries a type label, number, name, primary key and entity name, so the confirm
     * form can identify records from either entity.
     */
    private static void addDeleteRows(List<Map<String, Object>> rows, DynamicObjectCollection coll, String taskType) {
        for (DynamicObject obj : coll) {
            Map<String, Object> row = new HashMap<>(8);
            row.put("tasktype", taskType);
            row.put("number", obj.getString("number"));
            row.put("name", obj.getString("name"));
            row.put("taskentity", obj.getPkValue());
            row.put("taskentitytype", obj.getDataEntityType().getName());
            rows.add(row);
        }
    }

    /**
     * 复制：以第一个选中的任务为复制源新增任务，关闭后刷新
     */
    public static void InvokeCopyOperation(AbstractListPlugin plugin, DynamicObjectCollection coll) {
        if (coll.isEmpty()) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("请确保选中的记录包含任务进度计划，方可进行后续操作。",
                    "TaskInvokeOperationHelper_3", "mmc-pmts-business"));
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("pmts_task");
        // Only the first selected row serves as the copy source and any further rows are ignored;
        // the task form opens in add-new status with that row's primary key and the iscopy flag.
        showParameter.setPkId(coll.get(0).getPkValue());
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("iscopy", Boolean.TRUE);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "taskcloseback"));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 岗位编辑：打开选中的任务
     */
    public static void InvokePositionEdit(AbstractListPlugin plugin, DynamicObjectCollection coll) {
        // Same behaviour as InvokeDocumentEdit: the single selected task opens in edit status.
        showTask(plugin, coll);
    }

    /**
     * 文档编辑：打开选中的任务
     */
    public static void InvokeDocumentEdit(AbstractListPlugin plugin, DynamicObjectCollection coll) {
        showTask(plugin, coll);
    }

    /**
     * getOne has already shown a tip when it returns null, so nothing else is needed in that case.
     */
    private static void showTask(AbstractListPlugin plugin, DynamicObjectCollection coll) {
        DynamicObject task = getOne(plugin, coll);
        if (task != null) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("pmts_task");
            showParameter.setPkId(task.getPkValue());
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCloseCallBack(new CloseCallBack(plugin, "taskcloseback"));
            plugin.getView().showForm(showParameter);
        }
    }

    /**
     * 资源分配：打开选中任务的资源分配界面
     */
    public static void InvokeHsRsAllocation(AbstractListPlugin plugin, DynamicObjectCollection coll) {
        DynamicObject task = getOne(plugin, coll);
        if (task != null) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pmts_task_rsallocation");
            // The task id is passed as a string, while the project is passed as the long value
            // read from projectnum.
            showParameter.setCustomParam("curtaskid", String.valueOf(task.getPkValue()));
            showParameter.setCustomParam("projectid", task.getLong("projectnum"));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(plugin, "taskcloseback"));
            plugin.getView().showForm(showParameter);
        }
    }

    /**
     * 资源检查：打开甘特图全部任务的资源异常清单
     */
    public static void InvokeHsRssourceCheck(AbstractListPlugin plugin, DynamicObjectCollection coll) {
        // Every row passed in is used, with no selection check; an empty collection opens the form
        // with an empty id list.
        List<Object> taskIds = new ArrayList<>(coll.size());
        coll.forEach(task -> taskIds.add(task.getPkValue()));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pmts_resourcecheck");
        showParameter.setCustomParam("taskids", taskIds);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "taskcloseback"));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 进度刻度：重新绘制甘特图
     */
    public static void InvokeTaskSchedule(AbstractListPlugin plugin) {
        GanttUtils.ganttRefresh(plugin.getView());
    }

    /**
     * 进度计划：列出选中WBS下的任务
     */
    public static void invokeNewTaskSchedule(AbstractListPlugin plugin, DynamicObjectCollection wbs) {
        if (wbs.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择一行WBS。", "TaskInvokeOperationHelper_4", "mmc-pmts-business"));
            return;
        }
        List<Object> wbsIds = new ArrayList<>(wbs.size());
        wbs.forEach(obj -> wbsIds.add(obj.getPkValue()));
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("pmts_task");
        // The generic list form bos_list is opened on pmts_task and filtered to tasks whose wbs is
        // any of the selected WBS ids.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("wbs", "in", wbsIds));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "close"));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 执行操作：有选中数据时对其执行操作，显示结果并刷新甘特图；没有传入数据（如快速定义）时执行列表自身的操作
     */
    public static void InvokeOperation(String opKey, String entityId, AbstractListPlugin plugin, DynamicObjectCollection coll) {
        // A null collection is treated differently from an empty one: null runs the list view's
        // own operation with opKey, while empty shows a tip.
        if (coll == null) {
            plugin.getView().invokeOperation(opKey);
            return;
        }
        if (coll.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择一行任务进行操作。", "TaskInvokeOperationHelper_5", "mmc-pmts-business"));
            return;
        }
        executeOperate(opKey, entityId, plugin, coll);
    }

    /**
     * 删除WBS
     */
    public static void deleteWbsColl(String opKey, String entityId, AbstractListPlugin plugin, DynamicObjectCollection coll) {
        // There is no empty check here, so an empty collection runs the operation with an empty id
        // array.
        executeOperate(opKey, entityId, plugin, coll);
    }

    private static void executeOperate(String opKey, String entityId, AbstractListPlugin plugin, DynamicObjectCollection coll) {
        // The primary keys of the rows, in collection order, are the ids the operation runs on.
        Object[] ids = coll.stream().map(DynamicObject::getPkValue).toArray();
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entityId, ids, OperateOption.create());
        if (!result.isSuccess()) {
            // The text begins with the result's own message, if any, and each error or validation
            // message is appended directly after it, with no separator.
            StringBuilder errmsg = new StringBuilder(StringUtils.isNotEmpty(result.getMessage()) ? result.getMessage() : "");
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                errmsg.append(info.getMessage());
            }
            plugin.getView().showErrorNotification(errmsg.toString());
            return;
        }
        plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaskInvokeOperationHelper_6", "mmc-pmts-business"));
        // The gantt is redrawn only after a successful operation; on failure the view is left as
        // it was.
        GanttUtils.ganttRefresh(plugin.getView());
    }

    /**
     * 快速复制：以选中的任务或WBS为复制源打开快速定义界面，关闭后刷新甘特图
     */
    public static void InvokeFastdefinedCopyOperation(AbstractListPlugin plugin, DynamicObject data, Map<String, Object> para) {
        BillShowParameter showParameter = new BillShowParameter();
        // The form is chosen by entity name: a pmts_wbs record opens the WBS insert form, and any
        // other record opens the task insert form.
        showParameter.setFormId("pmts_wbs".equals(data.getDataEntityType().getName()) ? "pmts_wbs_insert" : "pmts_task_insert");
        showParameter.setPkId(data.getPkValue());
        showParameter.setStatus(OperationStatus.ADDNEW);
        // The caller's parameters are copied first, so the operation and ganttPageId values set
        // next replace any keys of the same name in para.
        showParameter.getCustomParams().putAll(para);
        showParameter.setCustomParam("operation", "fastdefinedcopy");
        showParameter.setCustomParam("ganttPageId", plugin.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "close"));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 项目资源预排：以列表过滤的项目打开资源预排甘特图（任务视图）
     */
    public void InvokeTaskPreTaskView(AbstractListPlugin plugin, Set<Long> projectIds) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("pmts_task_pre_gantt");
        showParameter.setBillFormId("pmts_task_pre_task_pc");
        showParameter.setCustomParam("pageFrom", "pmts_task_gantt");
        // The project set is copied into a list for the custom parameter; this form opens without
        // a close callback.
        showParameter.setCustomParam("projectids", new ArrayList<>(projectIds));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        plugin.getView().showForm(showParameter);
    }

    /**
     * 只选中一个任务时返回它，否则提示
     */
    private static DynamicObject getOne(AbstractListPlugin plugin, DynamicObjectCollection coll) {
        // Exactly one row is required; zero or several rows give the same tip that InvokeOperation
        // uses.
        if (coll.size() != 1) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择一行任务进行操作。", "TaskInvokeOperationHelper_5", "mmc-pmts-business"));
            return null;
        }
        return coll.get(0);
    }
}
