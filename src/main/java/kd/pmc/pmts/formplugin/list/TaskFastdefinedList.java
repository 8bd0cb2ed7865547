/*
 * Adds quick-define buttons to a project Gantt list for creating a WBS, a task or a milestone, and
 * for copying the selected row. The WBS, task and milestone buttons go through
 * invokeTaskOperation. It reads the project, org and plan-type filter values, plus the selected
 * rows held in GanttBigObjectCache under this page id and "dataList". It then builds a parameter
 * map, checks permission and opens a modal form chosen through pageMap. The copy button loads the
 * single selected record and hands it to TaskInvokeOperationHelper. A callback with action id
 * "close" refreshes the Gantt.
 */
package kd.pmc.pmts.formplugin.list;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.business.helper.TaskInvokeOperationHelper;
import kd.pmc.pmts.common.util.ShowFormUtils;

/**
 * 项目任务里程碑快速定义 plugin
 */
public class TaskFastdefinedList extends AbstractListPlugin {

    public static final String REFRESH = "refresh";

    /**
     * Maps each button key to the form id that showForm opens; invokeTaskOperation also uses it to
     * pick the entity for the permission check. It is static, so every instance shares it, and it
     * is filled once in the static block.
     */
    private static Map<String, String> pageMap=new HashMap<>();

    private static String PMTS_WBS_INSERT = "pmts_wbs_insert";

    private static String PMTS_TASK_INSERT = "pmts_task_insert";

    static {
        pageMap.put("fastdefinedwbs", PMTS_WBS_INSERT);
        pageMap.put("fastdefinedtask", PMTS_TASK_INSERT);
        pageMap.put("fastdefinedmilepost", PMTS_TASK_INSERT);
        pageMap.put("fastdefinedmilepost", PMTS_TASK_INSERT);
        pageMap.put("fastdefinedcopy", PMTS_TASK_INSERT);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match both the itemClick cases and the pageMap keys, or the click
        // reaches no handler or opens no form.
        this.addClickListeners("fastdefinedwbs", "fastdefinedtask", "fastdefinedmilepost", "fastdefinedcopy");
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        // Copy takes its own path because it works on a loaded record rather than on the list
        // filter values.
        switch (evt.getItemKey()) {
            case "fastdefinedwbs":
            case "fastdefinedtask":
            case "fastdefinedmilepost":
                invokeTaskOperation(evt.getItemKey());
                break;
            case "fastdefinedcopy":
                invokeCopyOperation(evt.getItemKey());
                break;
            default: break;
        }
    }

    private void invokeCopyOperation(String itemKey) {
        // A null result means a tip was already shown because the selection was not exactly one
        // row, so nothing else happens.
        DynamicObject data = getSelectDatas();
        if (data != null) {
            Map<String, Object> para = new HashMap<>(8);

            // The project comes from the selected record itself, unlike invokeTaskOperation, which
            // reads it from the list filter.
            String projectId = String.valueOf(data.getLong("projectnum.id"));
            // 组织
            String orgId = getOrgId();
            para.put("createorg", orgId);
            para.put("useorgId",orgId);

            // 项目
            para.put("project", projectId);
            // entity
            para.put("entity","fastdefinedCopy");
            // Only task records carry a schedule type to pass on; for a WBS row the key is left
            // out.
            if ("pmts_task".equals(data.getDataEntityType().getName())) {
                // 进度类型
                para.put("scheduletype", data.getString("scheduletype"));
            }
            TaskInvokeOperationHelper.InvokeFastdefinedCopyOperation(this, data, para);
        }
    }

    /**
     * Collects the object ids of selected task and WBS rows into a set, so the same id seen twice
     * counts once; entity ends up as the flag of the last matching row.
     */
    private DynamicObject getSelectDatas() {
        String entity = null;
        Set<String> ids = new HashSet<>(8);
        // Selection is read from the cached Gantt rows of this page, not from the list's own
        // selected rows.
        List<GanttRowDataModel> allList = (List<GanttRowDataModel>)GanttBigObjectCache.get(getView().getPageId(), "dataList");
        for (GanttRowDataModel ganttRowDataModel : allList) {
            if (ganttRowDataModel.getIsSelect()
                    && ganttRowDataModel.getEntityFlag().equals("pmts_task")) {
                entity = "pmts_task";
                ids.add(ganttRowDataModel.getObjId());
            }
            if (ganttRowDataModel.getIsSelect()
                    && ganttRowDataModel.getEntityFlag().equals("pmts_wbs")) {
                entity = "pmts_wbs";
                ids.add(ganttRowDataModel.getObjId());
            }
        }

        if (ids.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行任务或WBS。",
                    "TaskFastdefinedList_3", "mmc-fmm-formplugin", new Object[0]));
            return null;
        } else if (ids.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行任务或WBS。",
                    "TaskFastdefinedList_4", "mmc-fmm-formplugin", new Object[0]));
            return null;
        }

        // Reached only with exactly one id, which is loaded as a full record of the entity whose
        // flag that row had.
        return BusinessDataServiceHelper.loadSingle(ids.iterator().next(), entity);
    }

    /**
     * The use-org filter value wins over the page cache "verifyOrg" entry; if neither is set the
     * result is null. Example: filter 100 and cache 200 give "100".
     */
    private String getOrgId() {
        Object createOrg = GanttUtils.getFilterValue("useorg.id", getView().getPageId());
        // 组织
        String orgId = getPageCache().get("verifyOrg");

        if (createOrg != null) {
            orgId = createOrg.toString();
        }
        return orgId;
    }

    private void  invokeTaskOperation(String barFastdefined) {
        Object project = GanttUtils.getFilterValue("projectnum.id", getView().getPageId());

        // Without a project filter nothing opens and no message is shown.
        if (project == null) {
            return;
        }

        String projectId = project.toString();
        // 组织
        String orgId = getOrgId();

        Map<String, Object> para = new HashMap<>(8);
        para.put("createorg", orgId);
        para.put("useorgId",orgId);

        // 项目
        para.put("project", projectId);
        // entity
        para.put("entity","fastdefined");
        // 规划类型
        ListShowParameter formShowParameter = (ListShowParameter)getView().getFormShowParameter();
        String billFormId = formShowParameter.getBillFormId();
        Object plantype = GanttUtils.getFilterValue("plantype.id", getView().getPageId());
        // Plan type is passed only when the list is not pmts_task_gantt and a plan-type filter is
        // set.
        if (!StringUtils.equals("pmts_task_gantt", billFormId) && plantype != null) {
            para.put("plantype", plantype.toString());
        }

        // 选择单据
        int num = 0;
        // Starts as an empty model so selectData is never null; it is read only when exactly one
        // row matched.
        GanttRowDataModel selectData = new GanttRowDataModel();
        List<GanttRowDataModel> ganttRowDataModelList = (List<GanttRowDataModel>)GanttBigObjectCache.get(getView().getPageId(), "dataList");
        for (GanttRowDataModel ganttRowDataModel : ganttRowDataModelList) {
            // Counts selected task or WBS rows and keeps the last one; other selected row types
            // are ignored.
            if ((ganttRowDataModel.getIsSelect() && StringUtils.equals(ganttRowDataModel.getEntityFlag(), "pmts_task"))
                    || (ganttRowDataModel.getIsSelect() && StringUtils.equals(ganttRowDataModel.getEntityFlag(), "pmts_wbs"))){
                num++;
                selectData = ganttRowDataModel;
            }
        }
        // Two or more selected rows stop the action, while zero lets the form open with no parent
        // or order position.
        if (num > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("快速定义不支持多选。",
                    "TaskFastdefinedList_0", "mmc-fmm-formplugin", new Object[0]));
            return;
        }
        if (num == 1) {
            // For a selected task, the new item goes under that task's parent WBS. The stored
            // order number and the task id are passed so the new item can be placed relative to
            // it.
            if (selectData.getIsSelect() && StringUtils.equals(selectData.getEntityFlag(), "pmts_task")) {
                // 父级
                para.put("parentWBS", selectData.getParentObjId());

                DynamicObject dy = QueryServiceHelper.queryOne("pmts_task", "orderno", new QFilter[] { new QFilter("id", "=", Long.parseLong(selectData.getObjId()))});
                // 序号
                para.put("orderno", dy.getInt("orderno"));
                para.put("ordernotaskid",Long.parseLong(selectData.getObjId()));
            } else if (selectData.getIsSelect() && StringUtils.equals(selectData.getEntityFlag(), "pmts_wbs")){
                // 选中 wbs 且进入工作任务节点
                if("fastdefinedtask".equals(barFastdefined)){
                    DynamicObject wbs = QueryServiceHelper.queryOne("pmts_wbs", "costobj", new QFilter[] { new QFilter("id", "=", Long.parseLong(selectData.getObjId()))});
                    // 非成本核算对象不允许创建项目任务
                    if (wbs != null && !wbs.getBoolean("costobj")) {
                        this.getView().showTipNotification(ResManager.loadKDString("只有标识了成本核算对象的WBS才能够创建任务。",
                                "TaskFastdefinedList_5", "mmc-fmm-formplugin", new Object[0]));
                        return;
                    }
                }
                // A selected WBS becomes the parent of the new item.
                para.put("parentWBS", selectData.getObjId());
            }
        }

        // 添加层级
        if ("fastdefinedwbs".equals(barFastdefined)) {
            String parentWbs = (String) para.get("parentWBS");
            if (parentWbs != null){
                Map<String, Object> parentInfo = new HashMap<>(2);
                parentInfo.put("key","parent");
                parentInfo.put("value",parentWbs);
                para.put("tree_parent_id", parentInfo);
            }
        }

        // The entity used for the permission check is pmts_wbs for the WBS button and pmts_task
        // for the task and milestone buttons; pmts_wbs is the default for keys not in pageMap.
        String entity = "pmts_wbs";
        if (PMTS_WBS_INSERT.equals(pageMap.get(barFastdefined))) {
            entity = "pmts_wbs";
        } else if (PMTS_TASK_INSERT.equals(pageMap.get(barFastdefined))) {
            entity = "pmts_task";
        }
        // orgId must be a numeric string here. The form opens only when the permission check
        // returns true, and that check also receives the page-cache "createOrg" value.
        if (ShowFormUtils.isPermission(entity, RequestContext.get().getCurrUserId(), Long.parseLong(orgId), getPageCache().get("createOrg"), getView())) {
            // 打开快速定义页面
            showForm(barFastdefined, para);
        }
    }

    /**
     * 快速定义单据
     * @param barFastdefined
     * @param para
     */
    private void showForm(String barFastdefined, Map<String, Object> para) {
        // 打开空白页面
        para.put("formId", pageMap.get(barFastdefined));
        // The operation key tells the opened form which button started it.
        para.put("operation", barFastdefined);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback is addressed to WorkTaskList with action "FastDefinded". ganttPageId
        // lets the opened form reach this page's Gantt cache.
        CloseCallBack callback = new CloseCallBack("kd.pmc.pmts.formplugin.list.WorkTaskList", "FastDefinded");
        showParameter.setCloseCallBack(callback);
        showParameter.setCustomParam("ganttPageId", getView().getPageId());
        // Only the WBS, task and milestone keys reach this method; each one sets its own caption.
        switch (barFastdefined) {
            case "fastdefinedwbs":
                showParameter.setCaption("WBS");
                break;
            case "fastdefinedtask":
                showParameter.setCaption(ResManager.loadKDString("项目任务",
                        "TaskFastdefinedList_1", "mmc-fmm-formplugin"));
                break;
            case "fastdefinedmilepost":
                showParameter.setCaption(ResManager.loadKDString("里程碑",
                        "TaskFastdefinedList_2", "mmc-fmm-formplugin"));
                break;
            default: break;
        }
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only the "close" action refreshes the Gantt; any other action id is ignored.
        switch (actionId) {
            case "close":
                GanttUtils.ganttRefresh(getView());
                break;
            default: break;
        }
    }
}
