/*
 * Gantt command that opens an editor for the clicked row. It reads the row model from the filter
 * JSON and resolves an org id from the list view, then branches on the row's entity flag. WBS rows
 * open the pmts_wbs bill in a main tab, which is reused per object id and titled with the queried
 * name. Any other row opens fmm_pmts_task_edit modally in edit status, captioned by schedule type.
 * Both paths first pass a permission check for that org. Closing the modal calls back into
 * closedCallBack under the key AdvanceChangeTask, which refreshes the Gantt.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.common.util.ShowFormUtils;

import org.apache.commons.lang3.StringUtils;

public class PmtsTaskEditCommand extends AbstractGanttCommand implements ICloseCallBack {
    @Override
    public void execute(GanttCommandContext ctx) {
        GanttRowDataModel rowModel = GanttUtils.getRowDataModel(ctx.getFilterArg().getFilterDataJson());// 获取当前行数据
        // Resolved before the branch because both permission checks parse it with Long.parseLong,
        // which throws NumberFormatException if getOrgId yields null or a non-numeric string.
        String orgId = getOrgId(ctx);
        String entityFlag = rowModel.getEntityFlag();
        switch (entityFlag) {
            case "pmts_wbs":
                // 控制任务区编辑修改状态
                if (ShowFormUtils.isPermission(entityFlag, RequestContext.get().getCurrUserId(), Long.parseLong(orgId), ctx.getPageCache().get("createOrg"), ctx.getView())) {
                    BillShowParameter showParam = new BillShowParameter();
                    Long wbsObjiD = Long.parseLong(rowModel.getObjId());
                    showParam.setPkId(wbsObjiD);
                    showParam.setFormId(entityFlag);
                    showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // 控制页面复用
                    String pageCacheKey = "pmts_wbs_pagecache_id:" + wbsObjiD;
                    String orderNoToPageId = ctx.getView().getPageCache().get(pageCacheKey);
                    if (StringUtils.isNotBlank(orderNoToPageId)) {
                        showParam.setPageId(orderNoToPageId);
                    } else {
                        // On the first open the parameter's own page id is stored, so later opens
                        // of this id can find it.
                        String pageId = showParam.getPageId();
                        ctx.getView().getPageCache().put(pageCacheKey, pageId);
                    }
                    // 页签名称
                    String wbsName = "";
                    // A parsed Long concatenated with an empty string is never blank, so the name
                    // query always runs.
                    if (StringUtils.isNotBlank(wbsObjiD + "")) {
                        QFilter qfilter = new QFilter("id", "=", wbsObjiD);
                        String selectProperties = "name";
                        // try-with-resources closes the DataSet. The query is named from the class
                        // name plus the entity flag.
                        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                                this.getClass().getName() + "_query" + entityFlag, entityFlag,
                                selectProperties, qfilter.toArray(), null)) {
                            // If several rows come back, the last name wins. With none, wbsName
                            // stays empty and the form's default caption is kept.
                            for (Row row : dataSet) {
                                wbsName = row.getString("name");
                            }
                            if (StringUtils.isNotEmpty(wbsName)) {
                                showParam.setCaption("WBS-" + wbsName);
                            }
                        }
                    }
                    ctx.getView().showForm(showParam);
                }
                break;
            default:
                // 控制任务区编辑修改状态
                if (ShowFormUtils.isPermission("pmts_task", RequestContext.get().getCurrUserId(), Long.parseLong(orgId), ctx.getPageCache().get("createOrg"), ctx.getView())) {
                    String selectProperties = "scheduletype";
                    // Only scheduletype is read, and it is used just to pick the dialog caption.
                    DynamicObject dynObj = QueryServiceHelper.queryOne(
                            "pmts_task", selectProperties, new QFilter("id", "=", Long.parseLong(rowModel.getObjId())).toArray());
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setStatus(OperationStatus.EDIT);
                    showParameter.setPkId(Long.parseLong(rowModel.getObjId()));
                    showParameter.setFormId("fmm_pmts_task_edit");
                    // Schedule type 3 captions the dialog as a milestone and 1 as a project task.
                    // Any other value keeps the form's default caption.
                    if (StringUtils.equals(dynObj.getString("scheduletype"), "3")) {
                        showParameter.setCaption(ResManager.loadKDString("里程碑", "PmtsTaskEditCommand_1", "mmc-fmm-formplugin", new Object[0]));
                    } else if (StringUtils.equals(dynObj.getString("scheduletype"), "1")) {
                        showParameter.setCaption(ResManager.loadKDString("项目任务", "PmtsTaskEditCommand_2", "mmc-fmm-formplugin", new Object[0]));
                    }
                    // The callback names this class and the action key AdvanceChangeTask, so
                    // closing the modal reaches closedCallBack below. The WBS tab path sets no
                    // callback.
                    showParameter.setCloseCallBack(new CloseCallBack("kd.pmc.pmts.formplugin.gantt.command.PmtsTaskEditCommand", "AdvanceChangeTask"));
                    ctx.getView().showForm(showParameter);
                }
                break;
        }
    }

    /**
     * Prefers the first value of the list's useorg.id control filter and falls back to the
     * verifyOrg page-cache entry when that filter is null or empty. The view must be an IListView
     * or the cast throws ClassCastException.
     */
    private String getOrgId(GanttCommandContext ctx) {
        ControlFilters filters = ((IListView) ctx.getView()).getControlFilters();
        List<Object> createOrg = filters.getFilter("useorg.id");
        String orgId = ctx.getView().getPageCache().get("verifyOrg");
        if (createOrg != null && !createOrg.isEmpty()) {
            // The cast assumes the filter values are held as strings.
            orgId = (String) createOrg.get(0);
        }
        return orgId;
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("任务区编辑", "PmtsTaskEditCommand_0", "mmc-fmm-formplugin", new Object[0]);
    }

    @Override
    public String getCommondNumber() {
        return "editRow";
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 刷新甘特图
        ListView listview = (ListView) closedCallBackEvent.getView();
        // Redraws the Gantt so that changes saved in the modal task form become visible.
        GanttUtils.ganttRefresh(listview);
    }
}
