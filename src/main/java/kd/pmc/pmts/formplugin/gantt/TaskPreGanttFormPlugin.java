/*
 * Drives a task gantt form. Opening is gated on a license, and the date range is seeded either
 * from projects passed in by the calling page or from a helper default. The person list and the
 * gantt are kept in step with field changes through TaskPreHelper. The begindate and enddate
 * fields set here are read later by the task F7 filter and the resource load report. Publish is
 * permission-checked before the operation, opens a modal afterwards, and reports success when that
 * modal closes with a confirm flag.
 */
package kd.pmc.pmts.formplugin.gantt;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.formplugin.license.BaseDataLicenseCheck;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.pmc.pmts.business.helper.TaskPreHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 甘特图表单插件
 */
public class TaskPreGanttFormPlugin extends AbstractFormPlugin implements SearchEnterListener, BeforeF7SelectListener  {

    private static final Log logger = LogFactory.getLog(TaskPreGanttFormPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);


        // Clicks on these three keys reach click, which here only defers to the base class.
        addClickListeners("unfoldap", "foldap", "filterap");
        // Both controls are looked up defensively, so a layout without the search box or the
        // multask field just skips that listener.
        Search search = (Search) getControl("searchap");
        if (search != null) {
            search.addEnterListener(this);
        }

        MulBasedataEdit multask = (MulBasedataEdit) this.getView().getControl("multask");
        if (multask != null) {
            multask.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter bsp = e.getFormShowParameter();
        // The license is checked against the pmpd application for whichever form id is opening.
        // Without it the open is cancelled, and the message and replacement form parameters come
        // from the check result.
        LicenseCheckResult lr = BaseDataLicenseCheck.checkLicense("pmpd", bsp.getFormId());
        if (!lr.getHasLicense()) {
            e.setCancelMessage(lr.getMsg());
            e.setCancelFormShowParameter(lr.getCancelFormShowParameter());
            e.setCancel(true);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The cast assumes the form was opened with a ListShowParameter, whose custom params carry
        // pageFrom and projectids from the caller.
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams =formShowParameter.getCustomParams();

        Object pageFromObj = customParams.get("pageFrom");
        // Only a caller marked pmts_task_gantt supplies projects. Any other opener, or a missing
        // pageFrom, gets the helper's default range instead.
        if (null != pageFromObj && StringUtils.equals("pmts_task_gantt", pageFromObj.toString())) {
            Object projectIdObj = customParams.get("projectids");
            if (null != projectIdObj) {
                // Each projectids element is parsed from its string form, so a non-numeric element
                // throws NumberFormatException. Repeated ids collapse in the set.
                JSONArray projectIds = (JSONArray) projectIdObj;
                Set<Long> projectIdSet=new HashSet<>(16);
                for (Object projectId : projectIds) {
                    projectIdSet.add(Long.parseLong(projectId.toString()));
                }
                this.fillFiledsByMulProject(projectIdSet);
            }
        } else {
            TaskPreHelper taskPreHelper = new TaskPreHelper();
            // The default range is item1 to item2 of TaskPreHelper.getMonthDates called with 3.
            Tuple<Date, Date> monthDates = taskPreHelper.getMonthDates(3);
            Date begindate=monthDates.item1;
            Date endDate=monthDates.item2;
            this.getModel().setValue("begindate",begindate);
            this.getModel().setValue("enddate",endDate);

        }
        // This runs in both branches, after the date fields have been written.
        TaskPreHelper.cacheInfo(this.getView());
    }

    /**
     * Adds every loaded project to the mulproject multi-select and widens the date range to span
     * them, from the earliest expected start to the latest expected finish. An empty set, or a
     * load that finds nothing, leaves the model untouched.
     */
    private void fillFiledsByMulProject(Set<Long> projectIdSet) {
        if(CollectionUtils.isNotEmpty(projectIdSet)){
            String projectEntity="pmpd_project";
            String selectProperties="id,expstartdate,expfinshdate";
            QFilter qFilter=new QFilter("id", "in",projectIdSet);
            Map<Object, DynamicObject> projectDynMap = BusinessDataServiceHelper.loadFromCache(projectEntity, selectProperties, qFilter.toArray());
            if(null!=projectDynMap&&projectDynMap.size()>0){
                Date minStartDate=null;
                Date maxEndDate=null;
                DynamicObjectCollection mulproject=(DynamicObjectCollection)this.getModel().getValue("mulproject");
                DynamicObjectType type = mulproject.getDynamicObjectType();
                Collection<DynamicObject> projectDyns = projectDynMap.values();
                for (DynamicObject projectDyn : projectDyns) {
                    // Each multi-select row is a new object of the collection's own type, with
                    // fbasedataid pointing at the loaded project.
                    DynamicObject projectDy=new DynamicObject(type);
                    projectDy.set("fbasedataid",projectDyn);
                    mulproject.add(projectDy);
                    Date expstartdate = projectDyn.getDate("expstartdate");
                    // A project with no expected start is ignored here. Example: starts on day 12
                    // and day 5 give minStartDate day 5.
                    if(null!=expstartdate){
                        if(null==minStartDate){
                            minStartDate=expstartdate;
                        }else{
                            if(expstartdate.before(minStartDate)){
                                minStartDate=expstartdate;
                            }
                        }
                    }
                    Date expfinshdate = projectDyn.getDate("expfinshdate");
                    // This works the same way for the maximum: finishes on day 20 and day 30 give
                    // maxEndDate day 30, and a null finish is skipped.
                    if(null!=expfinshdate){
                        if(null==maxEndDate){
                            maxEndDate=expfinshdate;
                        }else{
                            if(expfinshdate.after(maxEndDate)){
                                maxEndDate=expfinshdate;
                            }
                        }
                    }
                }
                // If no loaded project has a start date (or finish date), that field is written as
                // null, replacing its previous value.
                this.getModel().setValue("begindate",minStartDate);
                this.getModel().setValue("enddate",maxEndDate);
                // mulproject was changed in place on the collection, so the view is refreshed
                // explicitly to show the new rows.
                this.getView().updateView("mulproject");
            }

        }
    }

    /**
     * F7选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        String source = con.getKey();
        // Only the multask picker is filtered. Other F7 fields open unchanged.
        if ("multask".equals(source)) {
            Object begindateObj = getModel().getValue("begindate");
            Object enddateObj = getModel().getValue("enddate");

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();

            // If either bound is empty, no filter is added and all tasks are listed.
            if (null != begindateObj && null != enddateObj) {
                Date begindate = (Date) begindateObj;
                Date endDate = (Date) enddateObj;

                // Keeps tasks whose planned span overlaps the form range. With begindate day 10
                // and enddate day 20, a task planned from day 5 to 12 passes, but one planned from
                // day 21 to 25 fails because its start is after the end.
                QFilter qFilter = new QFilter("planstartdate", "<=",endDate);
                qFilter.and("planenddate", ">=", begindate);

                // The filter is appended to the list's own filter collection, so it combines with
                // any filters already there.
                qFilters.add(qFilter);
            }
        }
    }

    public List<String> getSearchList(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        // Any text, empty included, is stored under filterVlue before the person list is resent,
        // so clearing the box also triggers a refresh.
        if (text.length() >= 1 || text.length() == 0) {
            getPageCache().put("filterVlue", text);
            TaskPreHelper taskPreHelper = new TaskPreHelper();
            taskPreHelper.sendPersonListData(this.getView(), "personctl");
        }
        return null;
    }


    /**
     * 绑定数据完成后事件。
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Fills personctl once binding finishes, so the control has data on first display.
        TaskPreHelper taskPreHelper = new TaskPreHelper();
        taskPreHelper.sendPersonListData(this.getView(), "personctl");
    }

    /**
     * 字段值改变事件
     *
     * @param e e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any field change, not only the dates, resends the person list and refreshes the gantt.
        TaskPreHelper taskPreHelper = new TaskPreHelper();
        taskPreHelper.sendPersonListData(this.getView(), "personctl");
        TaskPreHelper.ganttRefresh(this.getView());

    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (null == operationResult) {
            return;
        }

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        boolean success = operationResult.isSuccess();

        //发布
        if (success && operateKey.equals("publish")) {
            // closedCallBack matches the action id taskprepublishclose to show the success
            // message.
            CloseCallBack closeCallBack = new CloseCallBack(this, "taskprepublishclose");

            Map<String, Object> para = new HashMap();
            para.put("formId", "pmts_task_pre_publish");

            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);

            this.getView().showForm(showParameter);

            return;
        }

        //资源负荷
        if (success && operateKey.equals("resourceload")) {
            Set<Long> ids = new HashSet<>(16);
            // The gantt rows come from the big-object cache, keyed by this page id and dataList.
            // Selection state is read from each row.
            List<GanttRowDataModel> allList = (List<GanttRowDataModel>)GanttBigObjectCache.get(this.getView().getPageId(), "dataList");
            for (GanttRowDataModel ganttRowDataModel : allList) {
                // Only selected rows flagged mpdm_resource count, and their objId must be numeric
                // to become an id. Other rows are skipped silently.
                if (StringUtils.equals(ganttRowDataModel.getEntityFlag(), "mpdm_resource") && ganttRowDataModel.getIsSelect()) {
                    String objId = ganttRowDataModel.getObjId();
                    if (StringUtils.isNumeric(objId)) {
                        ids.add(Long.parseLong(objId));
                    }
                }
            }

            // If no valid resource is selected, a tip is shown and the report does not open.
            if (ids.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行资源。", "TaskPreGanttFormPlugin_2", "mmc-fmm-formplugin",
                        new Object[0]));

                return;
            }

            ReportShowParameter report = new ReportShowParameter();
            report.setFormId("pmpd_resource_load");
            report.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            ReportQueryParam queryParam = new ReportQueryParam();
            FilterInfo filter = queryParam.getFilter();
            // The report filters on type B and on duration, from begindate inclusive up to enddate
            // exclusive, matching the form's current range.
            filter.addFilterItem("type", "B");
            filter.addFilterItem("duration", this.getModel().getValue("begindate"), ">=");
            filter.addFilterItem("duration", this.getModel().getValue("enddate"), "<");

            if (!ids.isEmpty()) {
                filter.addFilterItem("resource.id", new ArrayList<>(ids), "IN");
            }

            report.setQueryParam(queryParam);

            this.getView().showForm(report);

            return;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();

        String operateKey = operate.getOperateKey();
        //发布校验权限
        if ("publish".equals(operateKey)) {
            String appId = "pmts";
            //获取当前登录人
            long userId = UserServiceHelper.getCurrentUserId();
            //获取当前登录人所在组织
            long orgId = RequestContext.get().getOrgId();
            // Checks the current user, in the request's organization, against the pmts_task entity
            // and the given permission item of app pmts.
            int res = PermissionServiceHelper.checkPermission(userId,orgId,
                    appId, "pmts_task", "50OKKD+4LVM7");
            //权限校验结果 1：true 0:false
            if (res == 0) {
                String info = ResManager.loadKDString("无“项目任务清单”的“发布”权限，请联系管理员。",
                        "TaskPreGanttFormPlugin_1", "mmc-fmm-formplugin", new Object[0]);
                this.getView().showTipNotification(info);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionKey = closedCallBackEvent.getActionId();
        if ("taskprepublishclose".equals(actionKey)) {
            Map<String, Object> returnDataMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // Success is shown only when the modal returns a map whose isbtnok is true. Closing
            // without it, or with no return data, shows nothing.
            if (null!=returnDataMap&&null!=returnDataMap.get("isbtnok") && (Boolean) returnDataMap.get("isbtnok")) {
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "TaskPreGanttFormPlugin_0", "mmc-fmm-formplugin",
                        new Object[0]));
            }
        }
    }

    /**
     * Adds no behaviour; the search text handling sits in getSearchList.
     */
    @Override
    public void search(SearchEnterEvent searchEnterEvent) {

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

    }
}
