/*
 * Fills rows of the invoiceplan entry from msbd_invoiceplan entries picked in a multi-select list.
 * A click on invoiceplanentrystr opens the list limited to bills whose bizbillid belongs to the
 * current project's demand source bills, and carries the clicked row index inside the callback id.
 * closedCallBack loads all picked bills in one query, writes the first pick into the clicked row
 * and appends a row for each further pick. Clearing invoiceplanentrystr empties the copied fields
 * on that row; the copied fields are disabled after create and bind, and the grid is refreshed
 * after save or submit.
 */
package kd.pmc.pmts.formplugin.bill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmts.business.milestone.MilestoneInvoicePlanQueryService;

/**
 * 合同开票计划行字段回填插件
 *
 * <ul>
 *   <li>afterCreateNewData / afterBindData: 锁定回填字段为只读</li>
 *   <li>registerListener + beforeClick: 点击 invoiceplanentrystr 弹出开票计划选单</li>
 *   <li>closedCallBack: 选单回调（支持多选，actionId 携带 rowIndex），回填开票计划分录字段</li>
 *   <li>propertyChanged: invoiceplanentrystr 被清空时，清空同行关联字段</li>
 *   <li>afterDoOperation: 保存/提交后刷新分录视图</li>
 * </ul>
 */
public class MilestoneInvoicePlanFormPlugin extends AbstractBillPlugIn {

    // ========== 日志 ==========
    private static final Log logger = LogFactory.getLog(MilestoneInvoicePlanFormPlugin.class);

    // ========== 常量 ==========
    /** 合同开票计划选单回调标识前缀（实际 actionId 为 invoiceplanSelect_<rowIndex>） */
    private static final String CALLBACK_INVOICEPLAN_SELECT = "invoiceplanSelect";

    /** 只读的回填字段 */
    private static final String[] READONLY_FIELDS = {"billno", "invoicedate", "invoicerate", "invoiceamt"};

    // ==================== 1. 保存后刷新 ====================

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Only save and submit refresh the grid; other operations leave the view as it is.
        if ("save".equals(operateKey)
                || "submit".equals(operateKey)) {
            getView().updateView("invoiceplan");
        }
    }

    // ==================== 2. 新建后只读 + 修改时只读 ====================

    /**
     * 新建后将以下字段设置为只读：
     * <ul>
     *   <li>单据编号（billno）</li>
     *   <li>开票日期（invoicedate）</li>
     *   <li>开票比例（invoicerate）</li>
     *   <li>开票金额（invoiceamt）</li>
     * </ul>
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Locking runs both after a new bill is created and after an existing one is bound, so the
        // fields are read-only in either case.
        lockReadonlyFields();
    }

    /**
     * 数据绑定后同样锁定只读字段。
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        lockReadonlyFields();
    }

    // ==================== 3. F7 按钮注册 ====================

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 为 invoiceplanentrystr 列注册点击监听（仅该列触发 F7 选单）
        final TextEdit invoicePlanEntryStr =
                (TextEdit) this.getView().getControl("invoiceplanentrystr");
        // The null check lets the plugin run on a layout that lacks this control.
        if (invoicePlanEntryStr != null) {
            invoicePlanEntryStr.addClickListener(this);
        }
    }

    // ==================== 4. 点击事件 ====================

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // The row index is captured at click time because the selection comes back later through
        // the callback.
        final String key = ((Control) evt.getSource()).getKey();
        // 仅 invoiceplanentrystr 列触发 F7 选单
        if ("invoiceplanentrystr".equals(key)) {
            // 获取当前点击的行索引
            final int rowIndex = this.getModel().getEntryCurrentRowIndex("invoiceplan");
            openInvoicePlanList(rowIndex);
        }
    }

    /**
     * 弹出合同开票计划选单
     *
     * @param rowIndex 点击所在的行索引
     */
    private void openInvoicePlanList(int rowIndex) {
        // 获取当前项目
        DynamicObject project = (DynamicObject) getModel().getValue("projectnum");
        // A missing project yields 0, which stops here with a tip, so the list never opens without
        // a project filter.
        long projectId = project == null ? 0 : project.getLong("id");
        if (projectId == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先选择项目。", "MilestoneInvoicePlanFormPlugin_0", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        // 查询项目对应的需求来源单据ID
        MilestoneInvoicePlanQueryService queryService = new MilestoneInvoicePlanQueryService();
        Set<Long> demandSourceBillIds = queryService.queryDemandSourceBillIds(projectId);
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("msbd_invoiceplan", true);
        showParameter.setSelectedEntity("invoiceplanentry");
        showParameter.setCustomParam("ismergerows", Boolean.FALSE);
        // 把行索引绑定到回调标识，回调时据此确定回填行
        String actionId = CALLBACK_INVOICEPLAN_SELECT + "_" + rowIndex;
        // Example: a click on row 3 gives actionId invoiceplanSelect_3, which closedCallBack
        // parses back to 3.
        showParameter.setCloseCallBack(new CloseCallBack(this, actionId));
        // 只显示 bizbillid 属于需求来源单据ID的数据
        QFilter bizBillIdFilter;
        if (demandSourceBillIds.isEmpty()) {
            // 无需求来源单据时，用不存在的ID过滤，使列表为空
            bizBillIdFilter = new QFilter("bizbillid", "=", -1L);
        } else {
            bizBillIdFilter = new QFilter("bizbillid", "in", demandSourceBillIds);
        }
        showParameter.getListFilterParameter().getQFilters().add(bizBillIdFilter);
        logger.debug("[MilestoneInvoicePlan] openInvoicePlanList: projectId={}, demandSourceBillIds={}, rowIndex={}",
                projectId, demandSourceBillIds, rowIndex);
        getView().showForm(showParameter);
    }

    // ==================== 5. 选单回调处理 ====================
    /**
     * 选单回调（支持多选）：
     * <ul>
     *   <li>从 actionId 提取 rowIndex，第一条选中数据回填到该行，其余每条新建一行</li>
     *   <li>按选中的开票计划分录回填同行字段</li>
     * </ul>
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The prefix test accepts only this plugin's list callbacks; other actionIds pass through
        // untouched.
        if (actionId == null || !actionId.startsWith(CALLBACK_INVOICEPLAN_SELECT)) {
            return;
        }
        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        // Any exception from here on, including a malformed row index or a failed load, is logged
        // and swallowed; rows already written before the failure stay written.
        try {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            if (selectedRows.isEmpty()) {
                return;
            }
            // 从actionId中提取行索引（格式：invoiceplanSelect_<rowIndex>）
            int rowIndex = 0;
            // With no separator the row defaults to 0. For invoiceplanSelect_3 the underscore is
            // at index 17 and substring(18) yields 3.
            int separatorIdx = actionId.lastIndexOf('_');
            if (separatorIdx > 0) {
                rowIndex = Integer.parseInt(actionId.substring(separatorIdx + 1));
            }
            // 收集所有选中的开票计划单据ID
            Set<Long> allBillIds = new LinkedHashSet<>(selectedRows.size());
            for (int i = 0; i < selectedRows.size(); i++) {
                Object pkValue = selectedRows.get(i).getPrimaryKeyValue();
                if (pkValue != null) {
                    allBillIds.add(Long.parseLong(pkValue.toString()));
                }
            }
            // 一次性加载所有开票计划单据（只加载必要字段）
            String entryPrefix = "invoiceplanentry.";
            String selectFields = "billno,"
                    + entryPrefix + "id,"
                    + entryPrefix + "invoicedate" + ","
                    + entryPrefix + "invoicerate" + ","
                    + entryPrefix + "invoiceamount";
            QFilter idFilter = new QFilter("id", "in", allBillIds);
            // Only the bill number and the entry id, date, rate and amount are loaded, in one
            // query for all picks.
            DynamicObject[] bills = BusinessDataServiceHelper.load(
                    "msbd_invoiceplan", selectFields, new QFilter[]{idFilter});
            // 按单据ID建立索引
            Map<Long, DynamicObject> billMap = new HashMap<>(bills.length);
            // Indexing by id lets each picked row find its bill whatever order the load returns.
            for (DynamicObject bill : bills) {
                billMap.put(bill.getLong("id"), bill);
            }
            // 逐行回填
            for (int i = 0; i < selectedRows.size(); i++) {
                ListSelectedRow selectedRow = selectedRows.get(i);
                Object pkValue = selectedRow.getPrimaryKeyValue();
                if (pkValue == null) {
                    continue;
                }
                long invoicePlanBillId = Long.parseLong(pkValue.toString());
                DynamicObject bill = billMap.get(invoicePlanBillId);
                // A pick whose bill was not loaded is skipped without creating a row.
                if (bill == null) {
                    continue;
                }
                // 选中的分录ID
                Object entryPkValue = selectedRow.getEntryPrimaryKeyValue();
                // A missing entry id becomes 0, which makes fillbackFromInvoicePlan fall back to
                // the bill's first entry.
                long entryId = entryPkValue != null ? Long.parseLong(entryPkValue.toString()) : 0L;
                // 第一条用回调行，其余新建行
                int targetRowIndex;
                // i counts picks, not filled rows, so if the first pick is skipped the clicked row
                // stays unchanged and later picks still go to new rows.
                if (i == 0) {
                    targetRowIndex = rowIndex;
                } else {
                    this.getModel().createNewEntryRow("invoiceplan");
                    // The new row is appended at the end, so its index is the row count minus one;
                    // with 4 rows before the call, the count becomes 5 and the new row is index 4.
                    targetRowIndex = this.getModel().getEntryRowCount("invoiceplan") - 1;
                }
                // 设置合同开票计划ID
                getModel().setValue("invoiceplanid", invoicePlanBillId, targetRowIndex);
                // invoiceplanid is set before the other fields, so it is present even when the
                // bill has no entries.
                fillbackFromInvoicePlan(bill, entryId, targetRowIndex);
            }
            // 刷新视图
            getView().updateView("invoiceplan");
        } catch (Exception ex) {
            logger.error("[MilestoneInvoicePlan] closedCallBack exception", ex);
        }
    }

    /**
     * 从开票计划单据回填目标行字段：
     * <ul>
     *   <li>单据编号（billno）</li>
     *   <li>开票计划分录（invoiceplanentry），按选中分录ID匹配，未匹配时取第一条</li>
     *   <li>显示文本（invoiceplanentrystr）= 单据编号-分录序号</li>
     *   <li>开票日期（invoicedate）</li>
     *   <li>开票比例（invoicerate）</li>
     *   <li>开票金额（invoiceamt）= 分录 invoiceamount</li>
     * </ul>
     *
     * @param bill            开票计划单据
     * @param selectedEntryId 用户选中的分录ID
     * @param rowIndex        目标行索引
     */
    private void fillbackFromInvoicePlan(DynamicObject bill, long selectedEntryId, int rowIndex) {
        // billno is written first, so a bill without entries still shows its number while the
        // row's entry, text, date, rate and amount stay as they were.
        String billNo = bill.getString("billno");
        getModel().setValue("billno", billNo, rowIndex);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("invoiceplanentry");
        if (entries == null || entries.isEmpty()) {
            return;
        }
        DynamicObject entry = null;
        // Entry ids are searched only when positive; 0 means no entry id came with the pick.
        if (selectedEntryId > 0) {
            for (DynamicObject e : entries) {
                if (e.getLong("id") == selectedEntryId) {
                    entry = e;
                    break;
                }
            }
        }
        // 未匹配到分录 → 回退取第一条
        if (entry == null) {
            entry = entries.get(0);
        }
        long entryId = entry.getLong("id");
        getModel().setValue("invoiceplanentry", entryId, rowIndex);
        // The sequence is the 1-based position in the loaded collection; for example the third
        // entry of bill B1 is shown as B1-3.
        int entrySeq = entries.indexOf(entry) + 1;
        String displayText = billNo + "-" + entrySeq;
        getModel().setValue("invoiceplanentrystr",
                displayText, rowIndex);

        Date invoiceDate = entry.getDate("invoicedate");
        getModel().setValue("invoicedate", invoiceDate, rowIndex);

        BigDecimal invoiceRate = entry.getBigDecimal("invoicerate");
        getModel().setValue("invoicerate", invoiceRate, rowIndex);

        // The source field is invoiceamount while the target field is invoiceamt.
        BigDecimal invoiceAmt = entry.getBigDecimal("invoiceamount");
        getModel().setValue("invoiceamt", invoiceAmt, rowIndex);
    }

    // ==================== 6. propertyChanged（清空关联） ====================

    /**
     * invoiceplanentrystr 被清空时，清空同行关联字段并刷新分录。
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes to invoiceplanentrystr are handled; any other field returns at once.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (!"invoiceplanentrystr".equals(key)) {
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length == 0) {
            return;
        }
        DynamicObjectCollection invoiceEntry = this.getModel().getEntryEntity("invoiceplan");
        int clearedCount = 0;
        // A change set can hold several rows, so each row whose new value is null or an empty
        // string is cleared on its own; rows given non-empty text keep their fields.
        for (ChangeData changeData : changeSet) {
            Object value = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            // 新值为空时 → 清空同行关联字段
            if (value == null || (value instanceof String && ((String) value).isEmpty())) {
                // A negative row index does not point at an entry row, so it is skipped.
                if (rowIndex >= 0) {
                    clearFillbackFields(rowIndex, invoiceEntry);
                    clearedCount++;
                }
            }
        }
        if (clearedCount > 0) {
            logger.debug("[MilestoneInvoicePlan] propertyChanged: 清空开票计划行，同步清空同行关联字段, count={}", clearedCount);
        }
        // clearFillbackFields writes to the entry objects directly rather than through setValue,
        // so the model cache and the grid are refreshed here; this runs even when no row was
        // cleared.
        this.getModel().updateEntryCache(invoiceEntry);
        getView().updateView("invoiceplan");
    }

    /**
     * 清空指定行的关联字段：
     * <ul>
     *   <li>开票计划ID（invoiceplanid）</li>
     *   <li>开票计划分录（invoiceplanentry）</li>
     *   <li>单据编号（billno）</li>
     *   <li>开票日期（invoicedate）</li>
     *   <li>开票比例（invoicerate）</li>
     *   <li>开票金额（invoiceamt）</li>
     * </ul>
     *
     * @param rowIndex      目标行索引
     * @param invoiceEntity 分录集合
     */
    private void clearFillbackFields(int rowIndex, DynamicObjectCollection invoiceEntity) {
        // invoiceplanentrystr itself is not touched, since its emptiness is what triggered the
        // clear; every listed field is set to null on the given row.
        invoiceEntity.get(rowIndex).set("invoiceplanid", null);
        invoiceEntity.get(rowIndex).set("invoiceplanentry", null);
        invoiceEntity.get(rowIndex).set("billno", null);
        invoiceEntity.get(rowIndex).set("invoicedate", null);
        invoiceEntity.get(rowIndex).set("invoicerate", null);
        invoiceEntity.get(rowIndex).set("invoiceamt", null);
    }


    // ==================== 7. 只读字段锁定 ====================

    /**
     * 将 {@link #READONLY_FIELDS} 中的字段设为不可编辑，异常时仅记录日志。
     */
    private void lockReadonlyFields() {
        // setEnable without a row index applies to the whole field; because the loop sits inside
        // the try, an exception on one field is logged and the remaining fields stay unlocked.
        try {
            for (String field : READONLY_FIELDS) {
                getView().setEnable(Boolean.FALSE, field);
            }
        } catch (Exception ex) {
            logger.error("[MilestoneInvoicePlan] lockReadonlyFields exception", ex);
        }
    }

}
