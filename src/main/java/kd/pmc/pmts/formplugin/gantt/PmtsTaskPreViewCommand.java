/*
 * Opens the source bill behind a bar clicked in a pre-task Gantt view. The model field viewswitch
 * and the event arguments decide how the source is found. In view A, a sub-entry id goes through
 * TaskPreHelper to get both the form id and the primary key. Otherwise the pre-task, or its source
 * entry, is queried for srcid and a pmts_task bill is opened, with
 * TaskPreHelper.createBillShowParam building the form to show.
 */
package kd.pmc.pmts.formplugin.gantt;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.business.helper.TaskPreHelper;

public class PmtsTaskPreViewCommand extends AbstractGanttCommand {

    @Override
    public void execute(GanttCommandContext ganttCommandContext) throws KDBizException {

        String args = ganttCommandContext.geteArgs(); //  {"rowId":"2","taskEntryId":"","taskSubEntryId":"2"}   taskEntryId主表分录id，taskSubEntryId子表分录id
        IFormView view = ganttCommandContext.getView();
        String viewType = (String)view.getModel().getValue("viewswitch");
        JSONObject object = JSONObject.parseObject(args);
        String taskId =  object.getString("taskEntryId");

        String formId = null;
        Object pkID = null;

        if(StringUtils.equals(viewType, "A")){
            Object taskSubEntryIdObj =  object.get("taskSubEntryId");
            // A missing or empty value falls through to the pre-task lookup; otherwise the value is
            // cast to String and parsed, so it must be a numeric string.
            if(null != taskSubEntryIdObj && !"".equals(taskSubEntryIdObj)){
                // 按子分录查询来源单据
                Long taskPreSourceEntryId = Long.parseLong((String)taskSubEntryIdObj);
                TaskPreHelper taskPreHelper = new TaskPreHelper();
                Map<String, Object> sourceMap = taskPreHelper.querySourceInfoByTaskPreSourceEntryId(taskPreSourceEntryId);
                pkID = sourceMap.get("pkID");
                formId = (String)sourceMap.get("formId");
            }else{
                // 按前置任务id查询来源任务，dataSet 方式获取
                String entityNumber = "pmts_task_pre";
                String selectProperties = "srcid";
                QFilter qFilter = new QFilter("id", "=", Long.parseLong(taskId));
                DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName() + "_query" + entityNumber, entityNumber, selectProperties, qFilter.toArray(), null);
                try {
                    // When several rows match, the last srcid wins; when none match, pkID stays
                    // null and is still passed to createBillShowParam.
                    for (Row row : dataSet) {
                        pkID = row.getLong("srcid");
                    }
                } finally {
                    if (dataSet != null) {
                        dataSet.close();
                    }
                }

                formId = "pmts_task";
            }


        }else{
            // 按前置任务分录id查询来源任务，dataSet 方式获取
            String entityNumber = "pmts_task_pre";
            String selectProperties = "srcid";
            // Outside view A, taskEntryId is treated as a pre-task source entry id rather than a
            // pre-task id, so the filter goes through sourceentryentity.
            QFilter qFilter = new QFilter("sourceentryentity.id", "=", Long.parseLong(taskId));
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName() + "_query" + entityNumber, entityNumber, selectProperties, qFilter.toArray(), null);
            try {
                for (Row row : dataSet) {
                    pkID = row.getLong("srcid");
                }
            } finally {
                if (dataSet != null) {
                    dataSet.close();
                }
            }
            formId = "pmts_task";
        }

        BillShowParameter billShowParam = TaskPreHelper.createBillShowParam(formId, pkID);
        ganttCommandContext.getView().showForm(billShowParam);
    }


    @Override
    public String getCommondNumber() {
        return "taskprebarviewdetail";
    }

    @Override
    public String getCommondName() {
        // The label is loaded localized under key PmtsTaskPreViewCommand_0; getCommondNumber
        // supplies the fixed command key.
        return ResManager.loadKDString("详情", "PmtsTaskPreViewCommand_0", "mmc-fmm-formplugin");
    }
}
