/*
 * Customises the project task list, which also serves as the milestone list and the pmts_task_pre
 * list. It narrows the milestone list to certain schedule types and opens schedule-type "3" tasks
 * with the pmts_milestone form. It also license-checks pmts_task_pre and passes the set-day
 * operations to MileStoneSetDayHelper. After a successful "upgrade" operation it checks that all
 * selected tasks share org, project, WBS, executing org and shipping org. It then opens the modal
 * fmm_project_upgrade form with the ids and locked values. The matching "upgrade" callback either
 * reports success and refreshes or shows the returned message.
 */
package kd.pmc.pmts.formplugin.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bd.mpdm.formplugin.license.BaseDataLicenseCheck;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.business.task.MileStoneSetDayHelper;

/**
 * 项目任务列表定制
 */
public class TaskListPlugin extends AbstractListPlugin {

    @Override
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
        // Only passes the event to the base class.
        super.hyperLinkClick(e);
    }

    /**
     * 根据页面手动过滤数据
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter formShowParameter = (ListShowParameter)getView().getFormShowParameter();
        //获取列表配置
        String billFormId = formShowParameter.getBillFormId();
        // The milestone list shows only rows with scheduletype "3" or "4"; other list
        // configurations get no extra filter.
        if (StringUtils.equals("pmts_milestone", billFormId)) {
            List<String> types = new ArrayList<>();
            types.add("3");
            types.add("4");
            e.addCustomQFilter(new QFilter("scheduletype", "in", types));
        }
    }

    /**
     * 单据打开前事件
     * <br/> 可以根据不同的入口动态变换打开的单据显示模板
     * @param e 打开单据事件参数
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        ListShowParameter formShowParameter = (ListShowParameter)getView().getFormShowParameter();
        //获取列表配置
        String billFormId = formShowParameter.getBillFormId();
        // First a list-level switch: the milestone list always opens bills with the milestone
        // form.
        if (StringUtils.equals("pmts_milestone", billFormId)) {
            e.getParameter().setFormId("pmts_milestone");
        }
        // 进度类型为里程碑的任务用里程碑模板打开
        if (e.getParameter().getPkId() != null) {
            long pkId=(long)e.getParameter().getPkId();
            // A pk of 0 skips the lookup, so such bills keep the form chosen above.
            if (pkId != 0) {
                QFilter qFilter = new QFilter("id", "=", pkId);
                qFilter.and("scheduletype", "=", "3");
                // A task stored with scheduletype "3" opens with the milestone form from any list,
                // overriding the list's bill form.
                boolean isExists = QueryServiceHelper.exists("pmts_task", qFilter.toArray());
                if (isExists) {
                    e.getParameter().setFormId("pmts_milestone");
                }
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        final ListShowParameter ls = (ListShowParameter) e.getFormShowParameter();
        final String formId = ls.getBillFormId();
        // Only the pmts_task_pre list is license-checked; on failure the open is cancelled using
        // the message and replacement show parameter from the license result.
        if (StringUtils.equalsIgnoreCase(formId, "pmts_task_pre")) {
            final LicenseCheckResult lr = BaseDataLicenseCheck.checkLicense("pmts", formId);
            if (!lr.getHasLicense()) {
                e.setCancelMessage(lr.getMsg());
                e.setCancelFormShowParameter(lr.getCancelFormShowParameter());
                e.setCancel(true);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // Keys are matched exactly, including "caceldayone" as spelled; any cancelling of the
        // operation is left to the helper.
        if (StringUtils.equals(key, "setdayone")) {
            // 第一天置为里程碑日期
            MileStoneSetDayHelper.beforeSetDay(getView(), args);
        } else if (StringUtils.equals(key, "caceldayone")) {
            // 取消第一天置为里程碑日期
            MileStoneSetDayHelper.beforeCancelDayOne(getView(), args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Upgrade follows only a successful operation; a null result counts as failure.
        if (afterDoOperationEventArgs.getOperationResult() == null || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("upgrade".equals(operateKey)) {
            doUpgrade();
        }
    }

    /**
     * 执行升级操作，弹出详情页进行字段填充
     */
    private void doUpgrade() {
        // Selection is read again after the operation has run, so the upgrade covers the rows
        // selected at that time.
        ListSelectedRowCollection selectedRows = getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要升级的数据。",
                    "TaskListPlugin_0", "mmc-fmm-formplugin"));
            return;
        }

        // 使用Object[]数组
        Object[] ids = selectedRows.getPrimaryKeyValues();

        // 加载数据
        DynamicObject[] tasks = BusinessDataServiceHelper.load(
                "pmts_task",
                "id,org,projectnum,wbs,executingorg,shippingorg",
                new QFilter[]{new QFilter("id", "in", ids)}
        );

        if (tasks == null || tasks.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("未找到选中的数据。",
                    "TaskListPlugin_1", "mmc-fmm-formplugin"));
            return;
        }

        // 校验字段一致性
        String checkResult = checkFieldConsistency(tasks);
        // The first inconsistent field found stops the upgrade with its own message.
        if (StringUtils.isNotBlank(checkResult)) {
            getView().showErrorNotification(checkResult);
            return;
        }

        // 获取锁定字段的值
        Map<String, Object> lockValues = buildLockValues(tasks);

        // 获取第一条数据用于提取字段值
        DynamicObject firstTask = tasks[0];

        // 提取项目、组织等信息
        Object projectId = getFieldId(firstTask, "projectnum");
        Object createOrgId = getFieldId(firstTask, "org");

        // 构建 custom 参数
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("entitynumber", "pmts_task");

        // 使用List<Object>传递ID数组，兼容所有类型
        List<Object> idList = new ArrayList<>(ids.length);
        // The ids are copied from the Object[] into a List before being put into the custom
        // parameters.
        for (Object id : ids) {
            idList.add(id);
        }
        customParams.put("ids", idList);

        customParams.put("sourceBillType", "pmts_task");
        customParams.put("projectId", projectId);
        customParams.put("createOrgId", createOrgId);
        customParams.put("lockWbsId", lockValues.get("wbs"));
        customParams.put("lockExecutingOrgId", lockValues.get("executingorg"));
        customParams.put("lockShippingOrgId", lockValues.get("shippingorg"));

        // 打开升级详情页
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fmm_project_upgrade");
        showParameter.setCustomParams(customParams);
        // The callback targets this plugin with action "upgrade", which closedCallBack handles.
        showParameter.setCloseCallBack(new CloseCallBack(this, "upgrade"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * 校验多个单据字段的一致性
     */
    private String checkFieldConsistency(DynamicObject[] tasks) {
        // 存储第一条数据的各字段值用于比较
        Object orgId = null;
        Object projectId = null;
        Object wbsId = null;
        Object executingOrgId = null;
        Object shippingOrgId = null;

        // Each field's baseline is the first task's value, null included, and fields are checked
        // in the order org, project, WBS, executing org, shipping org. A null value counts as a
        // value: WBS values null, 5, 5 and 5, null both return the WBS message. An empty array
        // or full agreement returns null.
        for (DynamicObject task : tasks) {
            // 获取当前数据的各字段值
            Object currentOrgId = getFieldId(task, "org");
            Object currentProjectId = getFieldId(task, "projectnum");
            Object currentWbsId = getFieldId(task, "wbs");
            Object currentExecutingOrgId = getFieldId(task, "executingorg");
            Object currentShippingOrgId = getFieldId(task, "shippingorg");

            // 校验创建组织
            if (task == tasks[0]) {
                orgId = currentOrgId;
            } else if (!Objects.equals(orgId, currentOrgId)) {
                return ResManager.loadKDString("选中的数据创建组织不一致，请重新选择。",
                        "TaskListPlugin_2", "mmc-fmm-formplugin");
            }

            // 校验项目
            if (task == tasks[0]) {
                projectId = currentProjectId;
            } else if (!Objects.equals(projectId, currentProjectId)) {
                return ResManager.loadKDString("选中的数据项目不一致，请重新选择。",
                        "TaskListPlugin_3", "mmc-fmm-formplugin");
            }

            // 校验WBS
            if (task == tasks[0]) {
                wbsId = currentWbsId;
            } else if (!Objects.equals(wbsId, currentWbsId)) {
                return ResManager.loadKDString("选中的数据WBS不一致，请重新选择。",
                        "TaskListPlugin_4", "mmc-fmm-formplugin");
            }

            // 校验执行组织
            if (task == tasks[0]) {
                executingOrgId = currentExecutingOrgId;
            } else if (!Objects.equals(executingOrgId, currentExecutingOrgId)) {
                return ResManager.loadKDString("选中的数据执行组织不一致，请重新选择。",
                        "TaskListPlugin_5", "mmc-fmm-formplugin");
            }

            // 校验发货组织
            if (task == tasks[0]) {
                shippingOrgId = currentShippingOrgId;
            } else if (!Objects.equals(shippingOrgId, currentShippingOrgId)) {
                return ResManager.loadKDString("选中的数据发货组织不一致，请重新选择。",
                        "TaskListPlugin_6", "mmc-fmm-formplugin");
            }
        }

        return null;
    }

    /**
     * 获取字段的ID值，兼容不同的字段类型
     */
    private Object getFieldId(DynamicObject data, String fieldKey) {
        // 首先尝试直接获取 fieldKey.id 的值
        Object pkValue = data.get(fieldKey + ".id");
        // Tries the "fieldKey.id" property first, then the primary key of the referenced object;
        // the result is null when neither is present.
        if (pkValue != null) {
            return pkValue;
        }

        // 如果不行，尝试获取 DynamicObject 并取其主键
        DynamicObject fieldValue = data.getDynamicObject(fieldKey);
        return fieldValue != null ? fieldValue.getPkValue() : null;
    }

    /**
     * 构建锁定字段的值
     */
    private Map<String, Object> buildLockValues(DynamicObject[] tasks) {
        // Uses getDynamicObject directly; a missing reference leaves its key out, so the later
        // lookups in doUpgrade put null into the custom parameters.
        Map<String, Object> lockValues = new HashMap<>(4);

        // 使用第一条数据提取锁定字段值（校验已保证一致性）
        DynamicObject firstTask = tasks[0];

        // WBS
        DynamicObject wbs = firstTask.getDynamicObject("wbs");
        if (wbs != null) {
            lockValues.put("wbs", wbs.getPkValue());
        }

        // 执行组织
        DynamicObject executingOrg = firstTask.getDynamicObject("executingorg");
        if (executingOrg != null) {
            lockValues.put("executingorg", executingOrg.getPkValue());
        }

        // 发货组织
        DynamicObject shippingOrg = firstTask.getDynamicObject("shippingorg");
        if (shippingOrg != null) {
            lockValues.put("shippingorg", shippingOrg.getPkValue());
        }

        return lockValues;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // The returned data is expected to be a String: "success" refreshes the list, and anything
        // else is shown as an error. A null return or another action id is ignored.
        if (StringUtils.equals("upgrade", actionId) && event.getReturnData() != null) {
            String result = (String) event.getReturnData();
            if ("success".equals(result)) {
                // 刷新列表
                getView().showSuccessNotification(ResManager.loadKDString("批量更新成功。",
                        "TaskListPlugin_7", "mmc-fmm-formplugin"));
                // Runs the list's refresh operation so the upgraded rows reload.
                getView().invokeOperation("refresh");
            } else {
                getView().showErrorNotification(result);
            }
        }
    }

    /**
     * 消息回调暂时空着
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        // Only passes the event to the base class.
        super.confirmCallBack(messageBoxClosedEvent);
    }
}
