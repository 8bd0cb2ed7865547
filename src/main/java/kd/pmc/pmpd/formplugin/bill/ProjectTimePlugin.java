/*
 * Keeps the expected, planned and actual start/finish date pairs on a project form bounded by each
 * other. After a successful "edittime" operation, it opens a modal dialog and writes the dialog's
 * returned dates into the project's actual dates. afterBindData and propertyChanged both call
 * setTimeRange. afterDoOperation opens the dialog with a close callback tagged "edittime", and
 * closedCallBack passes the dialog's returned map to handleTime. handleTime saves the project,
 * invokes a remote service, and reports the result, and then the view is refreshed.
 */
package kd.pmc.pmpd.formplugin.bill;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmpd.common.util.TimeUnitUtils;

/**
 * @功能描述: 单据编辑插件
 */
public class ProjectTimePlugin extends AbstractBillPlugIn {


    /**
     * Serves both as the operation key that opens the dialog and as the action id that
     * closedCallBack matches. showEditTimeForm passes the same literal to CloseCallBack, so the
     * two must stay equal.
     */
    private static final String EDITTIME = "edittime";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();

        if (StringUtils.equals(EDITTIME, operateKey)) {
            OperationResult operationResult = args.getOperationResult();
            // The dialog opens only when the operation succeeded, so a failed edittime operation
            // shows nothing.
            if (operationResult.isSuccess()) {
                showEditTimeForm();
            }
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Applies the bounds once data is loaded, so an existing record opens with its pickers
        // already limited.
        setTimeRange();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // A change to any of the six date fields recomputes the bounds of all three pairs, and
        // every other field is ignored.
        if (name.equals("expstartdate") || name.equals("expfinshdate") ||
                name.equals("planstartdate") || name.equals("planfinshdate") ||
                name.equals("realstartdate") || name.equals("realfinshdate")) {
            setTimeRange();
        }

    }

    /*
     *设置时间控件范围，起始日期不晚于截止日期
     */
    private void setTimeRange() {
        // These fixed fallback bounds replace a limit whenever the opposite field of a pair is
        // empty. This way, clearing a start date widens its finish picker again instead of leaving
        // the old minimum in place.
        Date min = new Date(1662631);
        Date max = new Date(4102379431000L);

        Date expstartdate =(Date) this.getModel().getValue("expstartdate");
        Date expfinshdate =(Date) this.getModel().getValue("expfinshdate");
        // Each pair is cross-linked: the start value becomes the finish picker's minimum, and the
        // finish value becomes the start picker's maximum. For example, a start value set on a
        // given day stops the finish picker going before that day.
        if (expstartdate == null ) {
            ((DateTimeEdit) this.getControl("expfinshdate")).setMinDate(min);
        } else {
            ((DateTimeEdit) this.getControl("expfinshdate")).setMinDate(expstartdate);
        }
        if (expfinshdate == null ) {
            ((DateTimeEdit) this.getControl("expstartdate")).setMaxDate(max);
        } else {
            ((DateTimeEdit) this.getControl("expstartdate")).setMaxDate(expfinshdate);
        }

        Date planstartdate =(Date) this.getModel().getValue("planstartdate");
        Date pplanfinshdate =(Date) this.getModel().getValue("planfinshdate");
        if (planstartdate == null ) {
            ((DateTimeEdit) this.getControl("planfinshdate")).setMinDate(min);
        } else {
            ((DateTimeEdit) this.getControl("planfinshdate")).setMinDate(planstartdate);
        }
        if (pplanfinshdate == null ) {
            ((DateTimeEdit) this.getControl("planstartdate")).setMaxDate(max);
        } else {
            ((DateTimeEdit) this.getControl("planstartdate")).setMaxDate(pplanfinshdate);
        }

        Date realstartdate =(Date) this.getModel().getValue("realstartdate");
        Date realfinshdate =(Date) this.getModel().getValue("realfinshdate");
        if (realstartdate == null ) {
            ((DateTimeEdit) this.getControl("realfinshdate")).setMinDate(min);
        } else {
            ((DateTimeEdit) this.getControl("realfinshdate")).setMinDate(realstartdate);
        }
        if (realfinshdate == null ) {
            ((DateTimeEdit) this.getControl("realstartdate")).setMaxDate(max);
        } else {
            ((DateTimeEdit) this.getControl("realstartdate")).setMaxDate(realfinshdate);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (EDITTIME.equals(actionId)) {
            // Null return data means the dialog closed without returning values, so nothing is
            // saved or refreshed.
            if (event.getReturnData() != null) {
                handleTime((Map<String, Object>) event.getReturnData());
                // The refresh reloads the form so it shows the values handleTime saved through the
                // service helper rather than the model's old ones. It still runs when handleTime
                // returns early after showing a message, but it is skipped if handleTime throws.
                getView().invokeOperation("refresh");
            }
        }
    }

    private void showEditTimeForm() {

        Object[] ids = new Object[1];
        // The current bill's primary key is passed as a one-element array under the custom
        // parameter "project".
        ids[0] = this.getModel().getDataEntity().getPkValue();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fmm_projecttime_edit");
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "edittime"));
        formShowParameter.setCustomParam("project", ids);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    private void handleTime(Map<String, Object> resultdata) {

        // Both values are cast straight to Date and written as they are, so a missing key stores
        // null.
        Date begindate = (Date) resultdata.get("begindate");
        Date enddate = (Date) resultdata.get("enddate");

        Object[] ids = new Object[1];
        ids[0] = this.getModel().getDataEntity().getPkValue();
        //项目信息
        DynamicObject[] projects = BusinessDataServiceHelper.load(
                "pmpd_project", "id,timeunit,realstartdate,realfinshdate,realperiod",
                new QFilter("id", "in",ids).toArray());
        // The record is reloaded with only the listed fields, so the changes go through these
        // loaded objects and not through the page model.
        for (DynamicObject project : projects) {
            project.set("realstartdate", begindate);
            project.set("realfinshdate", enddate);
            // The period is recomputed only when a time unit is set, and otherwise realperiod
            // keeps its stored value. intValue drops any fraction, so 2.7 is stored as 2.
            DynamicObject timeunit = project.getDynamicObject("timeunit");
            if (timeunit != null) {
                String timeunitid = timeunit.getString("number");
                BigDecimal realperiod = TimeUnitUtils.calPeriod(timeunitid, begindate, enddate);
                project.set("realperiod", realperiod.intValue());
            }
        }
        SaveServiceHelper.save(projects);

        try {
            // The ids are copied into a Set because the remote method is invoked with a Set
            // argument.
            Set<Object> projectids = new HashSet<>();
            for (Object id : ids) {
                projectids.add(id);
            }
            Object res = DispatchServiceHelper.invokeBizService("mmc", "pom",
                    "IMroNrcDeleteService", "deleteNrc", new Object[]{projectids});
            // A non-empty "msg" is shown in a message box under the success title, and the method
            // then returns before the notification. A null result or an empty msg falls through to
            // the plain success notification.
            if (res != null) {
                Map<String, String> resultMap = (Map<String, String>)res;
                String msg = resultMap.get("msg") == null ? "" : resultMap.get("msg");
                if (StringUtils.isNotEmpty(msg)) {
                    getView().showMessage(ResManager.loadKDString("日期调整成功。", "ProjectTimePlugin_0",
                                    "mmc-fmm-formplugin", new Object[0])
                            , msg, MessageTypes.Default);
                    return;
                }
            }

        }catch (Exception e){
            // Any exception in this block is wrapped in a KDBizException that carries the original
            // message. That includes a ClassCastException when the result is not a map.
            throw new KDBizException(e,new ErrorCode("invokeBizService",String.format(ResManager.loadKDString(
                    "调用[IMroNrcDeleteService]->deleteNrc方法失败：%s。", "ProjectTimePlugin_1",
                    "mmc-fmm-formplugin", new Object[0]), e.getMessage())), new Object[0]);
        }

        getView().showSuccessNotification(ResManager.loadKDString("日期调整成功。","ProjectTimePlugin_0",
                        "mmc-fmm-formplugin", new Object[0])
                );
    }

}
