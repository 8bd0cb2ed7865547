/*
 * Extends the project tree list with toolbar actions and with checks that run before list
 * operations. Submit is intercepted: the selected projects are loaded and their planned start and
 * finish dates are checked against the project calendar. If any date falls off a working day, the
 * operation is cancelled and a confirm box carries the loaded ids; answering Yes resubmits them
 * through the operation service. The change operation is allowed only for a single project that is
 * enabled and has no pending change application. Toolbar buttons open modal forms whose results
 * come back through closedCallBack by action id, to sync chosen base projects, report batch field
 * updates, or write new actual dates.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bd.mpdm.formplugin.license.BaseDataLicenseCheck;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.business.project.ProjectHelper;
import kd.pmc.pmpd.common.util.TimeUnitUtils;

/**
 * 项目列表页面插件
 */
public class ProjectListPlugin extends StandardTreeListPlugin {
    /**
     * Operate key that sends beforeDoOperation to the project-change check.
     */
    private static final String BUTTON_CHANGE = "change";
    /**
     * 单据列表控件标识.
     */
    public static final String KEY_BILLLISTTAP = "billlistap";

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // 控制新增，修改，删除按钮不显示
        this.getView().setVisible(Boolean.FALSE, "btnnew", "btnedit", "btndel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The bill form id names the project form this list opens, and it decides whether the
        // licence check below applies.
        ListShowParameter ls = (ListShowParameter)e.getFormShowParameter();
        String billFormId = ls.getBillFormId();
        //变更项目需校验许可
        if(StringUtils.equals(billFormId, "pmpd_changeproject")){
            LicenseCheckResult lr = BaseDataLicenseCheck.checkLicense("pmpd", billFormId);
            if(!lr.getHasLicense()){
                e.setCancelMessage(lr.getMsg());
                e.setCancelFormShowParameter(lr.getCancelFormShowParameter());
                // Cancelling with the licence result's message and form parameter stops the list
                // from opening and shows what the licence check returned instead.
                e.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Only the sync and edit-time buttons are handled here; each opens a modal form whose
        // result comes back in closedCallBack under the same key.
        switch (evt.getItemKey()) {
            case "tblsync":
                showBdProjectForm();
                break;
            case "bar_edittime":
                showEditTimeForm();
                break;
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter formShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        String billFormId = formShowParameter.getBillFormId();
        // The fixed-project list shares the project entity and is narrowed to rows whose
        // projecttype is B.
        if (StringUtils.equals("pmpd_fixproject", billFormId)) {
            e.addCustomQFilter(new QFilter("projecttype", "=", "B"));
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        ListShowParameter formShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        String billFormId = formShowParameter.getBillFormId();
        if (StringUtils.equals("pmpd_fixproject", billFormId)) {
            // Rows opened from the fixed-project list open in the fixed-project form rather than
            // in the list's default form.
            e.getParameter().setFormId("pmpd_fixproject");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        // When the source is null the key is empty, so neither check below runs.
        String key = op != null ? op.getOperateKey() : "";

        // 变更
        if (StringUtils.equals(key, BUTTON_CHANGE)) {
            checkProjectChange(args);
        }

        if (StringUtils.equals(key, "submit")) {
            checkDate(args);
        }
    }

    private void checkDate(BeforeDoOperationEventArgs args) {
        BillList billList = (BillList)this.getControl(KEY_BILLLISTTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Projects are matched by number rather than by key; the result map is keyed by primary
        // key, so a project selected twice loads only once.
        List<String> numbers = new ArrayList<>(10);
        for (ListSelectedRow selectedRow : selectedRows) {
            String number = selectedRow.getNumber();
            numbers.add(number);
        }
        QFilter qFilters = new QFilter("number", "in", numbers);
        // Only the fields that checkWorkDate reads are loaded, and the map keys later become the
        // ids that are resubmitted on confirmation.
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("pmpd_project", "number,createorg,pjcale,expstartdate,expfinshdate,status", new QFilter[]{qFilters});
        checkWorkDate(objectDynamicObjectMap, args);
        // The refresh runs whether or not the submit was cancelled by checkWorkDate.
        this.getView().invokeOperation("refresh");
    }

    /**
     * Builds one warning line for each project whose planned start or finish date is not a working
     * day in its calendar. If any line was built, it cancels the submit and asks for confirmation,
     * passing the ids of every loaded project, flagged or not, as the custom value.
     */
    private void checkWorkDate(Map<Object, DynamicObject> objectDynamicObjectMap, BeforeDoOperationEventArgs args) {
        StringBuilder subMes = new StringBuilder();
        StringBuilder confirmId = new StringBuilder();
        for (Map.Entry<Object, DynamicObject> objectDynamicObjectEntry : objectDynamicObjectMap.entrySet()) {
            DynamicObject value = objectDynamicObjectEntry.getValue();
            Date expstartdate = (Date)value.get("expstartdate");
            Date expfinshdate = (Date)value.get("expfinshdate");
            DynamicObject pjcale = (DynamicObject)value.get("pjcale");
            DynamicObject createorg = (DynamicObject)value.get("createorg");
            // A missing create org aborts the whole submit with an exception before any
            // confirmation is shown, because the calendar lookup needs the org id.
            if (createorg == null) {
                throw new KDBizException(ResManager.loadKDString("创建组织为空。", "WbsListPlugin_19", "mmc-fmm-formplugin", new Object[0]));
            }
            // Projects without a calendar or without either planned date skip the calendar check,
            // but their ids are still added for resubmission.
            if (pjcale != null && expstartdate != null && expfinshdate != null) {
                Long id = (Long)createorg.get("id");
                Long pjcaleId = (Long)pjcale.get("id");
                String startDateType = CalendarHelper.getWorkDateType(id, "A", "C", pjcaleId, expstartdate);
                String finshDateType = CalendarHelper.getWorkDateType(id, "A", "C", pjcaleId, expfinshdate);
                boolean startRestDate = false;
                // Date types 3 and 4 are the ones treated as off a working day; a null type counts
                // as a working day.
                if (startDateType != null) {
                    startRestDate = startDateType.equals("4") || startDateType.equals("3");
                }
                boolean endRestDate = false;
                if (finshDateType != null) {
                    endRestDate = finshDateType.equals("4") || finshDateType.equals("3");
                }
                // Each project gets at most one message: when its start date is flagged, the
                // finish date is not reported even if it is also off a working day.
                if (startRestDate) {
                    subMes.append(ResManager.loadKDString("“{0}”的“计划开始时间”不在日历工作日，是否继续提交？", "ProjectListPlugin_5", "mmc-fmm-formplugin", new Object[]{value.getString("number")}));
                    subMes.append('\n');
                } else if (endRestDate) {
                    subMes.append(ResManager.loadKDString("“{0}”的“计划完成时间”不在日历工作日，是否继续提交？", "ProjectListPlugin_6", "mmc-fmm-formplugin", new Object[]{value.getString("number")}));
                    subMes.append('\n');
                }
            }
            // Each id is followed by a comma, so ids 101 and 102 give 101,102, with a trailing
            // comma that split drops later.
            confirmId.append(objectDynamicObjectEntry.getKey());
            confirmId.append(',');
        }

        // If nothing was flagged, the submit goes ahead normally; otherwise it is cancelled here
        // and redone from confirmCallBack only on Yes.
        if (subMes.length() > 0) {
            args.setCancel(true);
            ConfirmCallBackListener startExceed = new ConfirmCallBackListener("isExceed", this);
            // The custom value carries the ids through the dialog, because nothing else links the
            // cancelled operation to the callback.
            this.getView().showConfirm("", subMes.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, startExceed, null, confirmId.toString());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // isExceed is the callback id set in checkWorkDate.
        if ("isExceed".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                String customVaule = messageBoxClosedEvent.getCustomVaule();
                // String.split drops trailing empty strings, so 101,102, yields two ids, and each
                // is parsed as a Long.
                String[] ids = customVaule.split(",");
                Long[] objects = new Long[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    objects[i] = Long.parseLong(ids[i]);
                }
                // The submit goes through the operation service instead of the list operation, so
                // this plugin's calendar check does not run a second time.
                OperationResult submit = OperationServiceHelper.executeOperate("submit", "pmpd_project", objects, OperateOption.create());
                if (submit.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "ProjectListPlugin_7", "mmc-fmm-formplugin", new Object[0]));
                } else {
                    // Failures are counted as submitted ids minus successful ones: with 5 ids and
                    // 3 successes the message reports 3 and 2, followed by each error or
                    // validation message on its own line.
                    int success = submit.getSuccessPkIds().size();
                    int fail = objects.length - success;
                    StringBuilder message = new StringBuilder();
                    for (IOperateInfo iOperateInfo : submit.getAllErrorOrValidateInfo()) {
                        message.append(iOperateInfo.getMessage());
                        message.append('\n');
                    }
                    this.getView().showMessage(ResManager.loadKDString("成功“%1$d”条，失败“%2$d”条。", "ProjectListPlugin_4", "mmc-fmm-formplugin", new Object[]{success, fail}), String.valueOf(message), MessageTypes.Commit);
                }
            }

            // The refresh runs after both Yes and No, so the list shows the current status either
            // way.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Passes the selected primary keys to the time edit form as the parameter project; the close
     * key bar_edittime sends the chosen dates back to handleTime, which reads the selection again
     * at that point.
     */
    private void showEditTimeForm() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fmm_projecttime_edit");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bar_edittime"));
        formShowParameter.setCustomParam("project", selectedRows.getPrimaryKeyValues());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 校验项目变更
     *
     * @param args 操作执行前事件参数
     */
    private void checkProjectChange(BeforeDoOperationEventArgs args) {
        BillList billList = this.getControl(KEY_BILLLISTTAP);
        // 获取选中行的数据
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // 如果选中了多个不同项目则 不支持批量变更
        if (selectedRows.size() > 1) {
            // Several selected rows may belong to one project, so duplicates are collapsed by
            // primary key and only a selection spanning two or more distinct projects is rejected.
            Set<Object> primaryKeyValues = new HashSet<>(Arrays.asList(selectedRows.getPrimaryKeyValues()));
            if (primaryKeyValues.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请重新选择数据，不支持批量变更项目。", "ProjectListPlugin_1", "mmc-fmm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        // With no selection, nothing is checked here.
        if (!selectedRows.isEmpty()) {
            Object projectId = selectedRows.get(0).getPrimaryKeyValue();
            DynamicObject project = QueryServiceHelper.queryOne("pmpd_project", "id, enable, changeneedapply", new QFilter[]{new QFilter("id", "=", projectId)});

            if (!project.getBoolean("enable")) {
                this.getView().showTipNotification(ResManager.loadKDString("项目已禁用。", "ProjectListPlugin_9", "mmc-fmm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // When changes to this project must go through an application, any application for
            // it whose billstatus is not C blocks the change.
            if (project.getBoolean("changeneedapply")) {
                QFilter projectFilter = new QFilter("project", "=", projectId);
                QFilter statusFilter = new QFilter("billstatus", "!=", "C");
                if (QueryServiceHelper.exists("pmpd_changeprojectapply",  new QFilter[]{projectFilter, statusFilter})) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前项目存在未审核的变更申请。", "ProjectListPlugin_10", "mmc-fmm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    private void showBdProjectForm() {
        // The second argument turns on multi-select, so the returned rows may hold several base
        // projects.
        ListShowParameter params = ShowFormHelper.createShowListForm("bd_project", true);
        params.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "tblsync");
        params.setCloseCallBack(callBack);
        this.getView().showForm(params);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        String operateKey = e.getOperateKey();
        // After a successful profininfoupd, the ids that succeeded and the list's entity id are
        // handed to the batch field update form, whose result comes back under the same key.
        if ("profininfoupd".equals(operateKey)) {
            OperationResult operationResult = e.getOperationResult();
            if (operationResult.isSuccess()) {
                BillList billList = this.getControl(KEY_BILLLISTTAP);
                String entityId = billList.getEntityId();
                // Only successful ids are passed, so rows that failed the operation are left out
                // of the batch update.
                List<Object> successPkIds = operationResult.getSuccessPkIds();
                Map<String, Object> customParams = new HashMap<String, Object>(4);
                customParams.put("ids", successPkIds);
                customParams.put("entitynumber", entityId);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("fmm_batchupdfield");
                showParameter.setCustomParams(customParams);
                showParameter.setCloseCallBack(new CloseCallBack(this, "profininfoupd"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                StyleCss style = new StyleCss();
                showParameter.getOpenStyle().setInlineStyleCss(style);
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent ce) {
        super.closedCallBack(ce);
        // Closing the base project list without a selection returns null, and then nothing
        // happens.
        if (ce.getActionId().equals("tblsync") && Objects.nonNull(ce.getReturnData())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)ce.getReturnData();
            Object[] pks = rows.getPrimaryKeyValues();
            // The ids are collected into a set, so a project selected twice is synced once.
            Set<Object> ids = new HashSet<>(8);
            for (Object pk : pks) {
                ids.add(pk);
            }

            OperationResult result = ProjectHelper.syncSysProject(ids);
            // Success is reported only when there are neither error nor validation messages;
            // otherwise the full result is shown.
            if (result.getAllErrorInfo().isEmpty() && result.getAllErrorOrValidateInfo().isEmpty()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "ProjectListPlugin_0", "mmc-fmm-formplugin", new Object[0]));
            } else {
                this.getView().showOperationResult(result);
            }

            this.getView().invokeOperation("refresh");
        } else if (StringUtils.equals("profininfoupd", ce.getActionId()) && ce.getReturnData() != null) {
            String result = (String)ce.getReturnData();
            // The batch form returns the literal success, or any other string, which is shown as
            // the error text.
            if ("success".equals(result)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("批量更新成功。", "ProjectListPlugin_11", "mmc-fmm-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            } else {
                this.getView().showErrorNotification(result);
            }
        } else if (StringUtils.equals("bar_edittime", ce.getActionId()) && ce.getReturnData() != null) {
            // The edit-time form returns a map that holds begindate and enddate.
            handleTime( (Map<String, Object>) ce.getReturnData());
        }
    }

    /**
     * Writes the returned dates as the actual start and finish of every currently selected
     * project, recomputes realperiod from each project's time unit and saves. It then calls the
     * deleteNrc service with the same ids and reports its message.
     */
    private void handleTime(Map<String,Object> returnData) {
        Date beginDate = (Date)returnData.get("begindate");
        Date endDate = (Date)returnData.get("enddate");

        // The ids come from the selection at close time, not from the keys passed when the form
        // was opened.
        Object[] projectIds = this.getSelectedRows().getPrimaryKeyValues();

        DynamicObject[] projects = BusinessDataServiceHelper.load("pmpd_project", "id,timeunit,realstartdate,realfinshdate,realperiod", new QFilter("id", "in", projectIds).toArray());
        for(DynamicObject project : projects){
            project.set("realstartdate", beginDate);
            project.set("realfinshdate", endDate);

            DynamicObject timeunit = (DynamicObject)project.get("timeunit");
            // Without a time unit, realperiod keeps its stored value while the dates still change.
            if(timeunit != null){
                BigDecimal period = TimeUnitUtils.calPeriod(timeunit.getString("number"),beginDate, endDate);
                // intValue drops any fraction of the period, so 2.5 is stored as 2.
                project.set("realperiod", period.intValue());
            }
        }

        // The save happens before the service call, so the new dates stay stored even if deleteNrc
        // fails and an exception is thrown.
        SaveServiceHelper.save(projects);

        Map<String, String> result;
        try {
            // The service is reached by cloud mmc, app pom, service name and method name, with the
            // ids passed as a set.
            result = (Map<String, String>) DispatchServiceHelper.invokeBizService("mmc", "pom", "IMroNrcDeleteService", "deleteNrc", new Object[]{new HashSet<>(Arrays.asList(projectIds))});
            if(result != null){
                String msg = result.get("msg") == null ? "" : result.get("msg");
                // A non-empty msg is shown under the success title and replaces the plain success
                // notification.
                if(StringUtils.isNotEmpty(msg)){
                    this.getView().showMessage(ResManager.loadKDString("日期调整成功。", "ProjectListPlugin_3", "mmc-fmm-formplugin", new Object[0]), msg, MessageTypes.Default);
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure inside the try, including a failed cast of the result, is rethrown as a
            // business exception that carries the cause's message.
            throw new KDBizException(e, new ErrorCode("invokeBizService", String.format(ResManager.loadKDString("调用[IMroNrcDeleteService]->deleteNrc方法失败：%s。", "ProjectListPlugin_2", "mmc-fmm-formplugin", new Object[0]), e.getMessage())),new Object[0]);
        }

        this.getView().showSuccessNotification(ResManager.loadKDString("日期调整成功。", "ProjectListPlugin_3", "mmc-fmm-formplugin", new Object[0]));

    }

}
