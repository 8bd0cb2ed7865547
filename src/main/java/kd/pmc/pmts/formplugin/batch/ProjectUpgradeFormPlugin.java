/*
 * Backs a dialog that sets WBS, task, shipping organization and executing organization at once on
 * task or material-request records whose IDs are passed in by the opener. After binding, it hides
 * the task field or pre-fills and locks fields according to custom show parameters. While the user
 * picks values, each picker is narrowed by the project, the chosen WBS and the organization
 * hierarchy. On OK, the records are loaded in batches of 100, the non-empty fields are copied onto
 * them, and they are saved. The outcome, a success marker or an error text, is returned to the
 * parent view and the dialog closes.
 */
package kd.pmc.pmts.formplugin.batch;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 项目升版批量修改动态表插件
 */
public class ProjectUpgradeFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(ProjectUpgradeFormPlugin.class);

    // ====================================================================
    // 常量定义
    // ====================================================================

    /** 确定按钮 */
    private static final String BTN_OK = "btnok";

    /** 字段Key */
    private static final String FIELD_WBS = "wbs";
    private static final String FIELD_TASK = "task";
    private static final String FIELD_SHIPPINGORG = "shippingorg";
    private static final String FIELD_EXECUTINGORG = "executingorg";

    /** 参数Key */
    private static final String PARAM_SOURCE_BILL_TYPE = "sourceBillType";
    /**
     * Keys of custom parameters read from the FormShowParameter. ids must hold a List of record
     * primary keys, and each lock key may carry an ID as a Long, another Number or text.
     */
    private static final String PARAM_IDS = "ids";
    private static final String PARAM_PROJECT_ID = "projectId";
    private static final String PARAM_CREATE_ORG_ID = "createOrgId";
    private static final String PARAM_LOCK_VALUES = "lockValues";
    private static final String PARAM_LOCK_WBS_ID = "lockWbsId";
    private static final String PARAM_LOCK_TASK_ID = "lockTaskId";
    private static final String PARAM_LOCK_SHIPPINGORG_ID = "lockShippingOrgId";
    private static final String PARAM_LOCK_EXECUTINGORG_ID = "lockExecutingOrgId";

    /** 返回结果 */
    private static final String RESULT_SUCCESS = "success";

    /** 批量处理配置 */
    private static final int BATCH_SIZE = 100;
    /**
     * Only BILL_TYPE_TASK is ever compared against. Any other or missing source type is treated as
     * a material request list, both in the entity name and in the selected fields.
     */
    private static final String BILL_TYPE_TASK = "pmts_task";
    private static final String BILL_TYPE_MATERIAL_REQ = "pmts_materialreqlist";

    /**
     * 数据绑定完成后初始化表单。
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initFormState();
    }

    /**
     * 注册单据头控件事件和点击事件监听。。
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 注册确定按钮点击事件
        this.addClickListeners(new String[]{BTN_OK});

        // 注册F7选择事件
        BasedataEdit wbsEdit = (BasedataEdit) this.getView().getControl(FIELD_WBS);
        // Each control is null-checked, so a layout without one of the four fields still registers
        // the others.
        if (wbsEdit != null) {
            wbsEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit taskEdit = (BasedataEdit) this.getView().getControl(FIELD_TASK);
        if (taskEdit != null) {
            taskEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit shippingOrgEdit = (BasedataEdit) this.getView().getControl(FIELD_SHIPPINGORG);
        if (shippingOrgEdit != null) {
            shippingOrgEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit executingOrgEdit = (BasedataEdit) this.getView().getControl(FIELD_EXECUTINGORG);
        if (executingOrgEdit != null) {
            executingOrgEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 初始化表单状态。
     */
    private void initFormState() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String sourceBillType = (String) formShowParameter.getCustomParam(PARAM_SOURCE_BILL_TYPE);

        // 单据类型为任务时隐藏任务字段
        if (BILL_TYPE_TASK.equals(sourceBillType)) {
            // A task record has no task field to update, so its picker is hidden, and
            // doBatchUpdate also drops any task value for this type.
            this.getView().setVisible(Boolean.FALSE, new String[]{FIELD_TASK});
        }

        // 详情内批量编辑：锁字段并默认填值
        setFieldAndLock(formShowParameter, PARAM_LOCK_WBS_ID, FIELD_WBS);
        setFieldAndLock(formShowParameter, PARAM_LOCK_TASK_ID, FIELD_TASK);
        setFieldAndLock(formShowParameter, PARAM_LOCK_SHIPPINGORG_ID, FIELD_SHIPPINGORG);
        setFieldAndLock(formShowParameter, PARAM_LOCK_EXECUTINGORG_ID, FIELD_EXECUTINGORG);
    }

    /**
     * 设置字段值并锁定（详情内批量编辑时使用）
     *
     * @param formShowParameter 表单参数
     * @param paramKey          自定义参数Key
     * @param fieldKey          字段Key
     */
    private void setFieldAndLock(FormShowParameter formShowParameter, String paramKey, String fieldKey) {
        Object fieldValue = formShowParameter.getCustomParam(paramKey);
        // A missing lock parameter leaves the field editable and empty, which is the case when the
        // dialog is opened from a list.
        if (fieldValue != null) {
            // 加载并设置字段默认值
            DynamicObject fieldObj = loadFieldValue(fieldKey, fieldValue);
            // If the ID cannot be parsed or loaded, the field stays empty but is still locked
            // below, so that field cannot be set in this dialog.
            if (fieldObj != null) {
                this.getModel().setValue(fieldKey, fieldObj);
            }
            // 锁定字段（详情内锁，列表内不锁）
            this.getView().setEnable(Boolean.FALSE, fieldKey);
            this.getView().updateView(fieldKey);
        }
    }

    /**
     * 根据字段Key和值加载数据。
     */
    private DynamicObject loadFieldValue(String fieldKey, Object fieldValue) {
        if (fieldValue == null) {
            return null;
        }

        // 统一处理ID类型（字符串/Long/Number）
        Long pkValue;
        // Accepts a Long, any other Number, or text. For example, Integer 42 becomes 42L, the text
        // "42" parses to 42L, and "abc" logs a warning and returns null.
        if (fieldValue instanceof Long) {
            pkValue = (Long) fieldValue;
        } else if (fieldValue instanceof Number) {
            pkValue = ((Number) fieldValue).longValue();
        } else {
            try {
                pkValue = Long.parseLong(fieldValue.toString());
            } catch (NumberFormatException e) {
                logger.warn("ProjectUpgradeFormPlugin.loadFieldValue invalid value: fieldKey={}, value={}",
                        fieldKey, fieldValue);
                return null;
            }
        }

        String entityName = null;
        // Maps each form field to the entity holding its data. Both organization fields load from
        // bos_org, and an unknown key returns null without any lookup.
        switch (fieldKey) {
            case FIELD_WBS:
                entityName = "pmts_wbs";
                break;
            case FIELD_TASK:
                entityName = "pmts_task";
                break;
            case FIELD_SHIPPINGORG:
            case FIELD_EXECUTINGORG:
                entityName = "bos_org";
                break;
            default:
                return null;
        }

        try {
            // Load failures are logged and swallowed, so a bad lock ID only leaves the field empty
            // and does not stop the dialog from opening.
            return BusinessDataServiceHelper.loadSingle(pkValue, entityName);
        } catch (Exception e) {
            logger.warn("ProjectUpgradeFormPlugin.loadFieldValue failed: fieldKey={}, pkValue={}",
                    fieldKey, pkValue);
            return null;
        }
    }

    /**
     * F7选择事件，加载自定义QFilter。
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        // 获取项目ID
        Object projectIdObj = formShowParameter.getCustomParam(PARAM_PROJECT_ID);
        // Parsed on every picker opening, though only the WBS filter uses it. A value whose text
        // is not a whole number makes Long.parseLong throw out of this event.
        Long projectId = (projectIdObj != null) ? Long.parseLong(projectIdObj.toString()) : null;

        switch (fieldKey) {
            case FIELD_WBS:
                filterWbsF7(evt, projectId);
                break;
            case FIELD_TASK:
                filterTaskF7(evt);
                break;
            case FIELD_SHIPPINGORG:
                filterShippingOrgF7(evt);
                break;
            case FIELD_EXECUTINGORG:
                filterExecutingOrgF7(evt);
                break;
            default:
                break;
        }
    }

    /**
     * WBS F7过滤：按项目过滤
     */
    private void filterWbsF7(BeforeF7SelectEvent evt, Long projectId) {
        // Without a project ID no filter is set, and the WBS picker shows its usual list.
        if (projectId != null) {
            List<QFilter> filters = new ArrayList<>();
            // WBS表的项目字段
            filters.add(new QFilter("projectnum", "=", projectId));
            // setCustomQFilters replaces the event's custom filters with this single condition on
            // the WBS entity's projectnum.
            evt.setCustomQFilters(filters);
        }
    }

    /**
     * 任务F7过滤：按选中的WBS过滤
     */
    private void filterTaskF7(BeforeF7SelectEvent evt) {
        DynamicObject wbs = (DynamicObject) this.getModel().getValue(FIELD_WBS);
        // Tasks are filtered by WBS, so without one the picker is cancelled and a notice is shown
        // instead of an unfiltered list.
        if (wbs == null) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "请先录入WBS！", "ProjectUpgradeFormPlugin_0",
                    "mmc-fmm-formplugin"));
            evt.setCancel(true);
            return;
        }

        List<QFilter> filters = new ArrayList<>();
        // 任务表的WBS字段
        filters.add(new QFilter("wbs", "=", wbs.getPkValue()));
        evt.setCustomQFilters(filters);
    }

    /**
     * 发货组织F7过滤：按WBS核算组织库存职能下级 + 项目所属组织
     */
    private void filterShippingOrgF7(BeforeF7SelectEvent evt) {
        // 获取WBS
        DynamicObject wbs = (DynamicObject) this.getModel().getValue(FIELD_WBS);
        if (wbs == null) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "请先录入WBS！", "ProjectUpgradeFormPlugin_1",
                    "mmc-fmm-formplugin"));
            evt.setCancel(true);
            return;
        }

        // 使用Set保存结果用于去重
        Set<Long> orgIds = new HashSet<>();

        // 1. 获取WBS的核算组织，查下级具有库存组织职能的组织
        // 查询WBS的核算组织（需要重新加载完整数据以获取核算组织字段）
        DynamicObject wbsFull = BusinessDataServiceHelper.loadSingle(
                wbs.getPkValue(), "pmts_wbs", "accountingorg");
        if (wbsFull != null) {
            DynamicObject accountingOrg = wbsFull.getDynamicObject("accountingorg");
            if (accountingOrg != null) {
                Long accountingOrgId = (Long) accountingOrg.getPkValue();
                // 获取核算组织下级具有库存组织职能的组织（05=库存组织）
                List<Long> inventoryOrgIds = OrgUnitServiceHelper.getAllToOrg(
                        "10", "05", accountingOrgId);
                if (inventoryOrgIds != null) {
                    orgIds.addAll(inventoryOrgIds);
                }
                // 检查核算组织自身是否具有库存组织职能
                if (OrgUnitServiceHelper.checkOrgFunction(accountingOrgId, "05")) {
                    // The accounting organization is checked on its own, apart from the
                    // getAllToOrg result, so it enters the list whenever it has the function
                    // itself.
                    orgIds.add(accountingOrgId);
                }
            }
        }

        // 2. 项目所属组织具有库存组织职能时加入结果集
        Long createOrgId = getCreateOrgId();
        // The project's owning organization comes from the createOrgId show parameter, not from
        // the form model.
        if (createOrgId != null) {
            // 检查所属组织是否具有库存组织职能
            if (OrgUnitServiceHelper.checkOrgFunction(createOrgId, "05")) {
                orgIds.add(createOrgId);
            }
        }

        // 设置过滤条件
        if (!orgIds.isEmpty()) {
            // The Set keeps an organization found by several routes only once. For example,
            // accounting org 100 with subordinates {101, 102}, where 100 also qualifies and
            // createOrgId is 101, gives the filter {100, 101, 102}. If nothing qualifies, no
            // filter is set at all.
            evt.setCustomQFilters(Collections.singletonList(
                    new QFilter("id", "in", new ArrayList<>(orgIds))));
        }
    }

    /**
     * 执行组织F7过滤：按WBS核算组织下级生产组织 + 发货组织下级采购组织 + 项目所属组织
     */
    private void filterExecutingOrgF7(BeforeF7SelectEvent evt) {
        // 获取WBS
        DynamicObject wbs = (DynamicObject) this.getModel().getValue(FIELD_WBS);
        if (wbs == null) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "请先录入WBS！", "ProjectUpgradeFormPlugin_2",
                    "mmc-fmm-formplugin"));
            evt.setCancel(true);
            return;
        }

        // 使用Set保存结果用于去重
        Set<Long> orgIds = new HashSet<>();

        // 1. 获取WBS的核算组织，查下级具有生产组织职能的组织
        DynamicObject wbsFull = BusinessDataServiceHelper.loadSingle(
                wbs.getPkValue(), "pmts_wbs", "accountingorg");
        // Unlike the shipping-organization filter, the accounting organization itself is not
        // checked here; only what getAllToOrg returns is added.
        if (wbsFull != null) {
            DynamicObject accountingOrg = wbsFull.getDynamicObject("accountingorg");
            if (accountingOrg != null) {
                Long accountingOrgId = (Long) accountingOrg.getPkValue();
                // 获取核算组织下级具有生产组织职能的组织（04=生产组织）
                List<Long> produceOrgIds = OrgUnitServiceHelper.getAllToOrg(
                        "10", "04", accountingOrgId);
                if (produceOrgIds != null) {
                    orgIds.addAll(produceOrgIds);
                }
            }
        }

        // 2. 获取发货组织，查其下级采购组织（02=采购组织）
        DynamicObject shippingOrg = (DynamicObject) this.getModel().getValue(FIELD_SHIPPINGORG);
        // This part reads the shipping organization already chosen on this form, so opening this
        // picker before choosing one leaves out the purchase organizations under it.
        if (shippingOrg != null) {
            Long shippingOrgId = (Long) shippingOrg.getPkValue();
            // 获取发货组织下级具有采购组织职能的组织（02=采购组织）
            List<Long> purchaseOrgIds = OrgUnitServiceHelper.getAllToOrg(
                    "05", "02", shippingOrgId);
            if (purchaseOrgIds != null) {
                orgIds.addAll(purchaseOrgIds);
            }
        }

        // 3. 项目所属组织具有生产/采购组织职能时加入结果集
        Long createOrgId = getCreateOrgId();
        if (createOrgId != null) {
            // 检查所属组织是否具有生产组织职能
            if (OrgUnitServiceHelper.checkOrgFunction(createOrgId, "04")) {
                orgIds.add(createOrgId);
            }
            // 检查所属组织是否具有采购组织职能
            if (OrgUnitServiceHelper.checkOrgFunction(createOrgId, "02")) {
                orgIds.add(createOrgId);
            }
        }

        // 设置过滤条件
        if (!orgIds.isEmpty()) {
            evt.setCustomQFilters(Collections.singletonList(
                    new QFilter("id", "in", new ArrayList<>(orgIds))));
        }
    }

    /**
     * 获取项目所属组织ID
     */
    private Long getCreateOrgId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object createOrgIdObj = formShowParameter.getCustomParam(PARAM_CREATE_ORG_ID);
        if (createOrgIdObj != null) {
            // A createOrgId whose text is not a whole number makes Long.parseLong throw.
            return Long.parseLong(createOrgIdObj.toString());
        }
        return null;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The key is lower-cased before the comparison, so a control key differing only in letter
        // case still matches btnok.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        if (BTN_OK.equals(key)) {
            // 执行批量更新
            doBatchUpdate();
        }
    }

    /**
     * 执行批量更新数据。
     */
    private void doBatchUpdate() {
        // 获取单据信息
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String sourceBillType = (String) formShowParameter.getCustomParam(PARAM_SOURCE_BILL_TYPE);
        @SuppressWarnings("unchecked")
        List<Object> ids = (List<Object>) formShowParameter.getCustomParam(PARAM_IDS);

        // An absent or empty ids parameter stops here with a tip and leaves the dialog open.
        if (ids == null || ids.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "未找到需要更新的数据。", "ProjectUpgradeFormPlugin_3",
                    "mmc-fmm-formplugin"));
            return;
        }

        // 获取表单填写的值
        DynamicObject wbs = (DynamicObject) this.getModel().getValue(FIELD_WBS);
        DynamicObject task = (DynamicObject) this.getModel().getValue(FIELD_TASK);
        DynamicObject shippingOrg = (DynamicObject) this.getModel().getValue(FIELD_SHIPPINGORG);
        DynamicObject executingOrg = (DynamicObject) this.getModel().getValue(FIELD_EXECUTINGORG);

        // 检查是否有需要更新的字段
        boolean hasValue = wbs != null || task != null || shippingOrg != null || executingOrg != null;
        // With all four fields empty there is nothing to write, so the dialog stays open with a
        // tip.
        if (!hasValue) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请至少填写一个需要更新的字段。", "ProjectUpgradeFormPlugin_4",
                    "mmc-fmm-formplugin"));
            return;
        }

        // 处理任务字段：单据类型为任务时不更新任务字段，否则使用录入值
        DynamicObject taskValue = BILL_TYPE_TASK.equals(sourceBillType) ? null : task;

        // 获取WBS的核算组织（用于更新核算组织字段）
        DynamicObject wbsAccountingOrg = null;
        // The WBS is reloaded with only accountingorg, so that setFields can also move each
        // record's accountorg to the new WBS's accounting organization.
        if (wbs != null) {
            DynamicObject wbsFull = BusinessDataServiceHelper.loadSingle(
                    wbs.getPkValue(), "pmts_wbs", "accountingorg");
            if (wbsFull != null) {
                wbsAccountingOrg = wbsFull.getDynamicObject("accountingorg");
            }
        }

        // An effectively final copy, because wbsAccountingOrg is reassigned above and the batch
        // lambda may only capture effectively final locals.
        final DynamicObject finalWbsAccountingOrg = wbsAccountingOrg;

        try {
            // 确定单据类型对应的实体名
            String entityNumber = BILL_TYPE_TASK.equals(sourceBillType) ? "pmts_task" : "pmts_materialreqlist";

            // 构建查询字段
            String selectFields = buildSelectFields(sourceBillType);

            // 批量处理：每批100条，减少数据库交互
            Lists.partition(ids, BATCH_SIZE).forEach(batchIds -> {
                // Lists.partition yields consecutive sublists. For example, 250 IDs give batches
                // of 100, 100 and 50, each loaded with one id in-filter and saved with one call.
                QFilter idFilter = new QFilter("id", "in", batchIds);
                DynamicObject[] targets = BusinessDataServiceHelper.load(entityNumber, selectFields,
                        new QFilter[]{idFilter});

                // IDs that match no record are skipped without notice, while the logged count
                // below is still ids.size().
                if (targets != null && targets.length > 0) {
                    for (DynamicObject target : targets) {
                        // 设置更新字段
                        setFields(target, wbs, taskValue, shippingOrg, executingOrg, finalWbsAccountingOrg);
                    }
                    // Saving happens per batch, so by the time a later batch throws, the earlier
                    // batches have already been passed to save.
                    SaveServiceHelper.save(targets);
                }
            });

            logger.info("ProjectUpgradeFormPlugin.doBatchUpdate entityNumber={}, count={}",
                    entityNumber, ids.size());

            // 返回成功给父窗口并关闭
            this.getView().returnDataToParent(RESULT_SUCCESS);
            this.getView().invokeOperation("close");

        } catch (Exception ex) {
            // Any exception from loading or saving lands here, and the dialog closes in both
            // outcomes.
            logger.error("ProjectUpgradeFormPlugin.doBatchUpdate failed", ex);
            this.getView().returnDataToParent(String.format(ResManager.loadKDString(
                    "批量更新失败：%1$s", "ProjectUpgradeFormPlugin_5",
                    "mmc-fmm-formplugin"), ex.getMessage()));
            this.getView().invokeOperation("close");
        }
    }

    /**
     * 根据单据类型构建查询字段
     *
     * @param sourceBillType 单据类型
     * @return 查询字段列表
     */
    private String buildSelectFields(String sourceBillType) {
        // The field list must cover every property setFields may write. Tasks leave out task,
        // which matches taskValue always being null for that type.
        if (BILL_TYPE_TASK.equals(sourceBillType)) {
            // 任务单据：不包含任务字段
            return "id,wbs,executingorg,shippingorg,accountorg";
        }
        // 材料申领单：包含所有字段
        return "id,wbs,task,executingorg,shippingorg,accountorg";
    }

    /**
     * 设置要更新的字段值。
     */
    private void setFields(DynamicObject target,
                          DynamicObject wbs,
                          DynamicObject task,
                          DynamicObject shippingOrg,
                          DynamicObject executingOrg,
                          DynamicObject wbsAccountingOrg) {
        // Only non-null form values are written, so a field left blank in the dialog keeps each
        // record's existing value.
        if (wbs != null) {
            target.set(FIELD_WBS, wbs);
            // 根据WBS更新核算组织字段
            if (wbsAccountingOrg != null) {
                target.set("accountorg", wbsAccountingOrg);
            }
        }
        if (task != null) {
            target.set(FIELD_TASK, task);
        }
        if (shippingOrg != null) {
            target.set(FIELD_SHIPPINGORG, shippingOrg);
        }
        if (executingOrg != null) {
            target.set(FIELD_EXECUTINGORG, executingOrg);
        }
    }
}
