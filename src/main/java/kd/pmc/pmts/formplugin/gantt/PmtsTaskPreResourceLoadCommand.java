/*
 * Opens the resource load report for a bar clicked in a pre-task Gantt view, filtered to the
 * resources that bar needs and to its time window. execute picks a lookup from the list's bill
 * form id and the event arguments. queryResource reads one pre-task source entry, while
 * queryResourceByTask follows the pre-task back to its source task and gathers that task's people,
 * groups and equipment. Both helpers fill two shared outputs: a set of mpdm_resource ids and a
 * JSON object whose begindate and enddate become the report's duration bounds.
 */
package kd.pmc.pmts.formplugin.gantt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PmtsTaskPreResourceLoadCommand extends AbstractGanttCommand {

    @Override
    public void execute(GanttCommandContext ganttCommandContext) throws KDBizException {
        // The arguments are a JSON string whose entry ids arrive as strings; whichever id reaches
        // a helper is parsed with Long.parseLong, so it must be numeric or NumberFormatException
        // is thrown.
        String args = ganttCommandContext.geteArgs();
        JSONObject object = JSONObject.parseObject(args);
        String taskId =  object.getString("taskEntryId");
        // The cast needs the command to run inside a list view. A form id other than the two
        // checked below leaves both the resource set and the dates empty.
        String billFormId = ((ListView)ganttCommandContext.getView()).getBillFormId();

        Set<Object> resourceIds = new HashSet<>(16);
        JSONObject param = new JSONObject();

        // 有子分录时按子分录查询资源，否则按任务查询
        if(StringUtils.equals("pmts_task_pre_task_pc",billFormId)){
            String taskSubEntryId = object.getString("taskSubEntryId");
            // A missing, blank or "0" sub-entry id makes the lookup fall back to the task's source
            // task instead of a single source entry.
            if(StringUtils.isNotBlank(taskSubEntryId) && !"0".equals(taskSubEntryId)){
                queryResource(taskSubEntryId, resourceIds,param);
            }
            else{
                queryResourceByTask(taskId, resourceIds,param);
            }
        }

        // 前置任务单据的资源负荷
        if(StringUtils.equals("pmts_task_pre_pc",billFormId)) {
            queryResource(taskId, resourceIds,param);
        }
        // resourceIds is stored in param, but only begindate and enddate are read back from param
        // when the report filter is built.
        param.put("resourceIds",resourceIds);
        // 设置参数
        ReportShowParameter report = new ReportShowParameter();
        report.setFormId("pmpd_resource_load");
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 设置资源负荷查询的参数
        ReportQueryParam queryParam = new ReportQueryParam();
        FilterInfo filter = queryParam.getFilter();
        // The type filter is B whichever helper ran, regardless of the type that helper wrote into
        // param.
        filter.addFilterItem("type", "B");

        // The window is half-open, from begindate inclusive to enddate exclusive; a date no helper
        // set comes back from getDate as null.
        filter.addFilterItem("duration", param.getDate("begindate"), ">=");
        filter.addFilterItem("duration", param.getDate("enddate"), "<");
        // With no resources found the IN clause is left out, so the report is limited only by type
        // and dates rather than by an empty list.
        if(!resourceIds.isEmpty()){
            filter.addFilterItem("resource.id", new ArrayList<>( resourceIds ), "IN");
        }
        report.setQueryParam(queryParam);
        ganttCommandContext.getView().showForm(report);
    }

    /**
     * Resolves a pre-task id to its source task, the srcId of the first matching pmts_task_pre
     * row, and collects the ids of mpdm_resource rows linked to that task's human-resource and
     * equipment entries. If no pre-task row matches, taskPre stays null and both task queries
     * filter on id = null. It also writes type A and the task's plan start and end dates into
     * param.
     */
    private void queryResourceByTask(String taskId, Set<Object> resourceIds,JSONObject param) {
        Object taskPre = null;
        param.put("type","A");
        DataSet ds = QueryServiceHelper.queryDataSet("queryTaskPre","pmts_task_pre","id,srcid", new QFilter[]{new QFilter("id","=",Long.parseLong(taskId))},null);
        try {
            if(ds.hasNext()){
                Row next = ds.next();
                taskPre = next.get("srcid");
            }
            QFilter resourceQf = null;
            Set<Object> huIds = new HashSet<>(16);
            Set<Object> groupIds = new HashSet<>(16);
            Set<Object> eqIds = new HashSet<>(16);
            // Each row is one human-resource entry with the header plan dates repeated, so
            // begindate and enddate are overwritten with the same values on every kept row.
            DataSet huDataSet = QueryServiceHelper.queryDataSet("queryTaskByPre","pmts_task","id,planstartdate,planenddate,hmresourcesentity.hstype,hmresourcesentity.hsusersys,hmresourcesentity.manresourcegroup,hmresourcesentity.demandperson,hmresourcesentity.demandbegdate,hmresourcesentity.demandendate", new QFilter[]{new QFilter("id","=",taskPre)},null);
            try {
                for(Row row:huDataSet){
                    String hstype = row.getString("hmresourcesentity.hstype");
                    if(Objects.isNull(hstype) || StringUtils.isBlank(hstype)){
                        continue;
                    }
                    param.put("begindate",row.getDate("planstartdate"));
                    param.put("enddate",row.getDate("planenddate"));
                    // Only type A, a person in hsusersys, and type C, a resource group, are
                    // gathered; other types and null or 0L ids are skipped.
                    if(Objects.equals("A",hstype)){
                        Object hsusersys = row.get("hmresourcesentity.hsusersys");
                        if(Objects.nonNull(hsusersys) && !Objects.equals(hsusersys,0L)){
                            huIds.add(hsusersys);
                        }
                    }
                    else if(Objects.equals("C",hstype)){
                        Object manresourcegroup = row.get("hmresourcesentity.manresourcegroup");
                        if(Objects.nonNull(manresourcegroup) && !Objects.equals(manresourcegroup,0L)){
                            groupIds.add(manresourcegroup);
                        }
                    }
                }
            }finally {
                if(huDataSet != null){
                    huDataSet.close();
                }
            }
            DataSet eqDataSet = QueryServiceHelper.queryDataSet("queryTaskEqByPre","pmts_task","id,planstartdate,planenddate,equipmententry.equipmentnum,equipmententry.demandbegindate,equipmententry.demandenddate", new QFilter[]{new QFilter("id","=",taskPre)},null);
            try {
                for(Row row:eqDataSet){
                    // A row with a null equipment number is skipped before it sets the dates. If
                    // no row in either query is kept, param gets no dates.
                    String hstype = row.getString("equipmententry.equipmentnum");
                    if(Objects.isNull(hstype)){
                        continue;
                    }
                    param.put("begindate",row.getDate("planstartdate"));
                    param.put("enddate",row.getDate("planenddate"));
                    Object equipmentnum = row.get("equipmententry.equipmentnum");
                    if(Objects.nonNull(equipmentnum) && !Objects.equals(equipmentnum,0L)){
                        eqIds.add(equipmentnum);
                    }
                }
            }finally {
                if(eqDataSet != null){
                    eqDataSet.close();
                }
            }
            // The three id sets are joined with OR into one filter. For example, people {p1},
            // groups {} and equipment {e1} give person in {p1} or equipment in {e1}; an empty set
            // adds no clause.
            if(!huIds.isEmpty()){
                resourceQf = new QFilter("person", "in", huIds);
            }
            if(!groupIds.isEmpty() && Objects.isNull(resourceQf)){
                resourceQf = new QFilter("personresource", "in", groupIds);
            }
            else if(!groupIds.isEmpty() && Objects.nonNull(resourceQf)){
                resourceQf.or(new QFilter("personresource", "in", groupIds));
            }
            if(!eqIds.isEmpty() && Objects.isNull(resourceQf)){
                resourceQf = new QFilter("equipment", "in", eqIds);
            }
            else if(!eqIds.isEmpty() && Objects.nonNull(resourceQf)){
                resourceQf.or(new QFilter("equipment", "in", eqIds));
            }
            // With nothing collected the method returns before querying mpdm_resource, leaving
            // resourceIds empty; the outer finally still closes ds.
            if(Objects.isNull(resourceQf))
                return;
            DataSet resource = QueryServiceHelper.queryDataSet("queryResourceById","mpdm_resource","id", resourceQf.toArray(),null);
            try {
                for(Row row:resource){
                    resourceIds.add(row.get("id"));
                }
            }finally {
                if(resource != null){
                    resource.close();
                }
            }
        }finally {
            if(ds != null){
                ds.close();
            }
        }
    }

    /**
     * Looks up the pre-task source entry whose id is taskId and turns its resource into
     * mpdm_resource ids: type A maps to person, C to personresource and D to equipment. It also
     * writes type B and the entry's demand begin and end dates into param. Only the first returned
     * row is read.
     */
    private void queryResource(String taskId, Set<Object> resourceIds,JSONObject param) {
        param.put("type","B");
        DataSet ds = QueryServiceHelper.queryDataSet("queryresource","pmts_task_pre","id,sourceentryentity.resourcetype,sourceentryentity.userid,sourceentryentity.resourcemanresourcegroup,sourceentryentity.equipmentid,sourceentryentity.resourcedemandbegindate,sourceentryentity.resourcedemandenddate", new QFilter[]{new QFilter("sourceentryentity.id","=",Long.parseLong(taskId))},null);
        try {
            QFilter resourceQf = null;
            Object resourceId = null;
            if(ds.hasNext()){
                Row d = ds.next();
                String resourceType = d.getString("sourceentryentity.resourcetype");
                if(StringUtils.equals("A",resourceType)){
                    resourceId = d.get("sourceentryentity.userid");
                    if(Objects.nonNull(resourceId)){
                        resourceQf = new QFilter("person", "=", resourceId);
                    }
                }
                else if(StringUtils.equals("C",resourceType)){
                    resourceId = d.get("sourceentryentity.resourcemanresourcegroup");
                    if(Objects.nonNull(resourceId)){
                        resourceQf = new QFilter("personresource", "=", resourceId);
                    }
                }
                else if(StringUtils.equals("D",resourceType)){
                    resourceId = d.get("sourceentryentity.equipmentid");
                    if(Objects.nonNull(resourceId)){
                        resourceQf = new QFilter("equipment", "=", resourceId);
                    }
                }
                // The demand dates are taken even when the type is none of A, C or D, so the
                // report window can be set while no resource filter is.
                param.put("begindate", d.getDate("sourceentryentity.resourcedemandbegindate"));
                param.put("enddate", d.getDate("sourceentryentity.resourcedemandenddate"));
            }
            // resourceQf is assigned exactly when resourceId is non-null, so this check also keeps
            // resourceQf.toArray() from running on null. An unknown type or an empty id ends the
            // lookup here.
            if(Objects.isNull(resourceId))
                return;
            DataSet resource = QueryServiceHelper.queryDataSet("queryResourceById","mpdm_resource","id", resourceQf.toArray(),null);
            try {
                for(Row row:resource){
                    resourceIds.add(row.get("id"));
                }
            }finally {
                if(resource != null){
                    resource.close();
                }
            }
        }finally {
            if(ds != null){
                ds.close();
            }
        }
    }


    /**
     * Returns the fixed command key; getCommondName below returns the localized label under key
     * PmtsTaskPreResourceLoadCommand_0 in mmc-fmm-formplugin.
     */
    @Override
    public String getCommondNumber() {
        return "taskprebarresourceload";
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("资源负荷", "PmtsTaskPreResourceLoadCommand_0", "mmc-fmm-formplugin");
    }
}
