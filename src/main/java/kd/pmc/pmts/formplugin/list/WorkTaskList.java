/*
 * Drives a Gantt-style list of project tasks. Toolbar clicks, button clicks and completed list
 * operations all go to invokeTaskOperation, which reads the Gantt rows cached for the page under
 * dataList, loads the chosen pmts_task or pmts_wbs records and hands them to
 * TaskInvokeOperationHelper. Child forms opened by those helpers report back through
 * closedCallBack, which refreshes the list, shows operation results or starts a deletion, and a
 * delete can also be confirmed through a message box handled in confirmCallBack. The Gantt view is
 * redrawn in two steps: a closed form queues the ganttRefresh client callback, and clientCallBack
 * performs it. setFilter trims the list filters to the project filter and full-text matches before
 * the query runs.
 */
package kd.pmc.pmts.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.business.helper.TaskInvokeOperationHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 任务列表
 */
public class WorkTaskList extends AbstractListPlugin {

    /**
     * Keys used by this list. REFRESH names the list operation that afterDoOperation ignores, and
     * PROJECTID is the control-filter key from which project ids are read.
     */
    public static final String CURRVALUE = "currvalue";
    public static final String NEWNUMBER = "newnumber";
    public static final String REFRESH = "refresh";
    public static final String LSRC = "billlistap_lsrc";
    public static final String PROJECTID = "projectnum.id";
    public static final String TASKSTEP = "taskstep";
    /**
     * Localized messages are looked up from the mmc-fmm-formplugin resource project each time a
     * plugin instance is built.
     */
    public final String ALTERSUCCESS = ResManager.loadKDString("修改编码成功", "WorkTaskList_0", "mmc-fmm-formplugin", new Object[0]);
    public final String SELECTONE = ResManager.loadKDString("请选择一行任务进行操作。", "WorkTaskList_1", "mmc-fmm-formplugin", new Object[0]);

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The main toolbar is fetched as a control and registered only when it is present;
        // toolbarap1 is registered by key through the base class.
        Toolbar bar = this.getControl("toolbarap");

        if (bar != null) {
            bar.addItemClickListener(this);
        }
        this.addItemClickListeners("toolbarap1");
        // These button keys receive click events, but click acts only on tbldel.
        this.addClickListeners("tbldel","submit","unsubmit","audit","unaudit","fastdefined","documentedit","tblrefresh","btnok");
    }

    @Override
    public void click(EventObject evt) {
        Object obj = evt.getSource();
        String btnKey = "";
        // A source that is not a Button leaves btnKey empty, so the switch matches nothing.
        if (obj instanceof Button) {
            btnKey = ((Button) obj).getKey();
        }
        switch (btnKey){
            case "tbldel":
                invokeTaskOperation("tbldel");
                break;
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Each item key is forwarded unchanged as the operation key, and keys not listed here are
        // left to the base class.
        switch (evt.getItemKey()) {
            case "start":
                this.invokeTaskOperation("start");
                break;
            case "done":
                this.invokeTaskOperation("done");
                break;
            case "undone":
                this.invokeTaskOperation("undone");
                break;
            case "stoptask":
                this.invokeTaskOperation("stoptask");
                break;
            case "restarttask":
                this.invokeTaskOperation("restarttask");
                break;
            case "submit":
                this.invokeTaskOperation("submit");
                break;
            case "unsubmit":
                this.invokeTaskOperation("unsubmit");
                break;
            case "audit":
                this.invokeTaskOperation("audit");
                break;
            case "unaudit":
                this.invokeTaskOperation("unaudit");
                break;
            case "release":
                this.invokeTaskOperation("release");
                break;
            case "unrelease":
                this.invokeTaskOperation("unrelease");
                break;
            case "confirm":
                this.invokeTaskOperation("confirm");
                break;
            case "unconfirm":
                this.invokeTaskOperation("unconfirm");
                break;
            case "fastdefined":
                this.invokeTaskOperation("fastdefined");
                break;
            case "bar_progresscale":
                this.invokeTaskOperation("bar_progresscale");
                break;
            case "unstart":
                this.invokeTaskOperation("unstart");
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Project ids come from the list's control filters registered under projectnum.id, and
        // each filter value is parsed as a Long, so a filter on project 1001 yields {1001}. The
        // set stays empty when no such filter exists.
        ControlFilters filters = ((IListView) this.getView()).getControlFilters();
        List<ControlFilter> controlFilters = filters.getFiltersListMap().get(PROJECTID);
        Set<Long> projectIds = new HashSet(16);
        if (null != controlFilters) {
            for (ControlFilter controlFilter : controlFilters) {
                List<Object> value = controlFilter.getValue();
                for (Object object : value) {
                    projectIds.add(Long.valueOf(object.toString()));
                }
            }
        }
        // Refreshes and failed operations stop here. Successful operations are mapped to helper
        // action names, for example positionedit becomes bar_positionedit, and only
        // taskpretaskview uses the project ids gathered above.
        if (!StringUtils.equals(args.getOperateKey(), REFRESH) && args.getOperationResult().isSuccess()) {
            switch (args.getOperateKey()) {
                case "positionedit":
                    this.invokeTaskOperation("bar_positionedit");
                    break;
                case "taskschedule":
                    this.invokeTaskOperation("bar_taskschedule");
                    break;
                case "personresource":
                    this.invokeTaskOperation("bar_hsrsallocation");
                    break;
                case "taskpretaskview":
                    TaskInvokeOperationHelper taskHelper = new  TaskInvokeOperationHelper();
                    taskHelper.InvokeTaskPreTaskView(this, projectIds);
                    break;
                case "resourcecheck":
                    this.invokeTaskOperation("bar_resourcecheck");
                    break;
                case "documentedit":
                    this.invokeTaskOperation("documentedit");
                    break;
                case "calsetting":
                    showCalSetForm();
                    break;
                case "tblcopy":
                    this.invokeTaskOperation("tblcopy");
                    break;
            }
        }

    }

    /**
     * Opens the calculation setting form as a modal dialog; no close callback is set on the
     * parameter.
     */
    private void showCalSetForm(){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmts_calsyssetting");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        switch (evt.getActionId()) {
            // The return data is expected to be an OperationResult. Any error info is shown as it
            // is; otherwise at least one successful primary key counts as success and refreshes
            // the list, and an empty success list shows a message that the action was not
            // recognized.
            case "StopReason":
                if (evt.getReturnData() != null) {
                    OperationResult opRs = (OperationResult) evt.getReturnData();
                    if (opRs.getAllErrorInfo().size() > 0) {
                        this.getView().showOperationResult(opRs);
                    } else {
                        if (opRs.getSuccessPkIds().size() > 0) {
                            this.getView().showSuccessNotification(ResManager.loadKDString("停工操作成功", "WorkTaskList_2", "mmc-fmm-formplugin", new Object[0]));
                            this.getView().invokeOperation("refresh");
                        } else {
                            this.getView().showMessage(ResManager.loadKDString("无法识别用户的操作。", "WorkTaskList_3", "mmc-fmm-formplugin", new Object[0]));
                        }
                    }
                }
                break;
            case "ResetRelation":
                this.getView().invokeOperation("refresh");
                break;
            case "FastDefinded":
                // The needUpdateGantt page cache entry is removed before acting, so the Gantt
                // redraw runs once per flag. The redraw is queued as a client callback and sent
                // with the form action, and clientCallBack then performs it.
                String needUpdateGantt = this.getPageCache().get("needUpdateGantt");
                if (StringUtils.isNotBlank(needUpdateGantt)) {
                    this.getPageCache().remove("needUpdateGantt");
                    this.getView().addClientCallBack("ganttRefresh");
                    this.getView().sendFormAction(this.getView());
                }
                break;
            case "close":
                this.getView().invokeOperation("refresh");
                break;
            case "taskcloseback":
                this.getView().invokeOperation("refresh");
                break;
            case "confirmdelete":
                // Any non-null return data counts as confirmation. The delete then reloads the
                // current Gantt selection rather than using what the closed form returned.
                if (evt.getReturnData() != null) {
                    this.invokeTaskOperation("delete");
                }
                break;
        }

    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        // Second half of the redraw that closedCallBack queues for FastDefinded.
        if (StringUtils.equals("ganttRefresh", e.getName())) {
            GanttUtils.ganttRefresh(this.getView());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes on the selfdelete message box deletes, and the selection is read again at
        // that moment.
        if (messageBoxClosedEvent.getCallBackId().equals("selfdelete") && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.invokeTaskOperation("delete");
        }
    }

    /**
     * Reads the Gantt rows cached for this page under dataList and loads every selected row whose
     * entity flag is pmts_task, with one loadSingle call per row, keeping the cache's row order.
     * When no task rows are selected, it returns an empty collection.
     */
    private DynamicObjectCollection getCurrentSelectedGanntTask() {
        List<GanttRowDataModel> allList = (List) GanttBigObjectCache.get(getView().getPageId(), "dataList");
        DynamicObjectCollection taskColl = new DynamicObjectCollection();
        for (GanttRowDataModel ganttRowDataModel : allList) {
            if (ganttRowDataModel.getIsSelect() && ganttRowDataModel.getEntityFlag().equals("pmts_task")) {
                String taskId = ganttRowDataModel.getObjId();
                DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "pmts_task");
                taskColl.add(task);
            }
        }
        return taskColl;
    }

    /**
     * Works like getCurrentSelectedGanntTask but ignores selection and returns every pmts_task
     * row; the resource check uses it.
     */
    private DynamicObjectCollection getAllGanntTask() {
        List<GanttRowDataModel> allList = (List) GanttBigObjectCache.get(getView().getPageId(), "dataList");
        DynamicObjectCollection taskColl = new DynamicObjectCollection();
        for (GanttRowDataModel ganttRowDataModel : allList) {
            if (ganttRowDataModel.getEntityFlag().equals("pmts_task")) {
                String taskId = ganttRowDataModel.getObjId();
                DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "pmts_task");
                taskColl.add(task);
            }
        }
        return taskColl;
    }

    //校验编码是否已存在
    private Boolean existsNumber(String number, long projectid) {
        // The match is scoped to one project, so the same number under another project id does not
        // count. It returns true only for a pmts_task that has both this number and this
        // projectnum.
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("number", "=", number));
        filters.add(new QFilter("projectnum", "=", projectid));
        return QueryServiceHelper.exists("pmts_task", filters.toArray(new QFilter[filters.size()]));
    }

    /**
     * Collections are prepared in a fixed order before dispatch. Selected tasks are loaded for
     * every key except fastdefined and bar_progresscale, which leave taskColl null; selected WBS
     * rows are loaded only for tbldel and delete; and for bar_resourcecheck the selection is then
     * replaced by all task rows. For example, delete gets both selected tasks and selected WBS
     * rows, while start reaches the default branch with selected tasks only.
     */
    public void invokeTaskOperation(String opKey) {
        DynamicObjectCollection taskColl = null;
        if (!StringUtils.equals(opKey, "fastdefined") && !StringUtils.equals(opKey, "bar_progresscale")){
            taskColl = getCurrentSelectedGanntTask();
        }
        DynamicObjectCollection wbsColl = null;
        if (StringUtils.equals(opKey, "tbldel") || StringUtils.equals(opKey, "delete")){
            wbsColl = addCurrentSelectedWbs();
        }
        if (StringUtils.equals(opKey,"bar_resourcecheck")){
            taskColl = getAllGanntTask();
        }
        switch (opKey) {
            case "tbldel":
                TaskInvokeOperationHelper.InvokeDeleteOperation(this, taskColl,wbsColl);
                break;
            case "tblcopy":
                TaskInvokeOperationHelper.InvokeCopyOperation(this, taskColl);
                break;
            case "bar_positionedit":
                TaskInvokeOperationHelper.InvokePositionEdit(this, taskColl);
                break;
            case "documentedit":
                TaskInvokeOperationHelper.InvokeDocumentEdit(this, taskColl);
                break;
            case "bar_hsrsallocation":
                TaskInvokeOperationHelper.InvokeHsRsAllocation(this, taskColl);
                break;
            case "bar_resourcecheck":
                TaskInvokeOperationHelper.InvokeHsRssourceCheck(this, taskColl);
                break;
            case "bar_progresscale":
                TaskInvokeOperationHelper.InvokeTaskSchedule(this);
                break;
            case "bar_taskschedule":
                // bar_taskschedule ignores taskColl and passes the selected WBS rows instead.
                TaskInvokeOperationHelper.invokeNewTaskSchedule(this,getCurrentSelectedGanntWBS());
                break;
            case "delete":
                invokeDeleteOp(opKey, taskColl, wbsColl);
                break;
            default:
                // Any other key, such as start, audit or confirm, runs as that operation on
                // pmts_task with the selected tasks.
                TaskInvokeOperationHelper.InvokeOperation(opKey, "pmts_task", this, taskColl);
                break;
        }
    }

    /**
     * Tasks and WBS rows are deleted through separate helper calls, and each call runs only when
     * its collection has rows, so a selection of only WBS rows skips the task deletion.
     */
    private void invokeDeleteOp(String opKey, DynamicObjectCollection taskColl,DynamicObjectCollection wbsColl) {
        if (!CollectionUtils.isEmpty(taskColl)) {
            TaskInvokeOperationHelper.InvokeOperation(opKey, "pmts_task", this, taskColl);
        }
        if (!CollectionUtils.isEmpty(wbsColl)) {
            TaskInvokeOperationHelper.deleteWbsColl(opKey, "pmts_wbs", this, wbsColl);
        }
    }


    /**
     * Loads each selected row flagged pmts_wbs as a pmts_wbs record, in the cache's row order.
     */
    private DynamicObjectCollection getCurrentSelectedGanntWBS() {
        List<GanttRowDataModel> allList = (List) GanttBigObjectCache.get(getView().getPageId(), "dataList");
        DynamicObjectCollection wbsColl = new DynamicObjectCollection();
        for (GanttRowDataModel ganttRowDataModel : allList) {
            if (ganttRowDataModel.getIsSelect() && ganttRowDataModel.getEntityFlag().equals("pmts_wbs")) {
                String taskId = ganttRowDataModel.getObjId();
                DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "pmts_wbs");
                wbsColl.add(task);
            }
        }
        return wbsColl;
    }

    /**
     * Applies the same selection rule as getCurrentSelectedGanntWBS; this one feeds the tbldel and
     * delete paths.
     */
    private DynamicObjectCollection addCurrentSelectedWbs() {
        List<GanttRowDataModel> allList = (List) GanttBigObjectCache.get(getView().getPageId(), "dataList");
        DynamicObjectCollection wbsColl = new DynamicObjectCollection();
        for (GanttRowDataModel ganttRowDataModel : allList) {
            if (ganttRowDataModel.getIsSelect() && ganttRowDataModel.getEntityFlag().equals("pmts_wbs")) {
                String taskId = ganttRowDataModel.getObjId();
                DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "pmts_wbs");
                wbsColl.add(task);
            }
        }
        return wbsColl;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // A filter is kept if its property is projectnum.id or its compare type is ftlike, and the
        // rest are dropped before the base class runs. For example, a status = filter is removed,
        // while a name ftlike filter stays.
        e.getQFilters().removeIf( filter->(!filter.getProperty().equals("projectnum.id")&&!filter.getCP().equals("ftlike")));
        super.setFilter(e);
    }
}
