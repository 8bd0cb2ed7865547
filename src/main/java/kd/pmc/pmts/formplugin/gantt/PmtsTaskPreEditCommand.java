/*
 * Opens the pmts_task_pre_adjust form as a modal dialog for the task-pre record behind the clicked
 * gantt bar. The event arguments are JSON, and the viewswitch field decides which entry id is read
 * from them. The id must match a sourceentryentity row of pmts_task_pre before the form opens;
 * otherwise an error notification asks the user to refresh. Closing the dialog calls back into
 * TaskPreBarPlugin with the action PmtsTaskPreEditCommandCloseAction.
 */
package kd.pmc.pmts.formplugin.gantt;

import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class PmtsTaskPreEditCommand extends AbstractGanttCommand {
    @Override
    public void execute(GanttCommandContext ctx) throws KDBizException {

        String viewswitch = (String) ctx.getView().getModel().getValue("viewswitch");

        String eArgs = ctx.geteArgs();
        JSONObject object = JSONObject.parseObject(eArgs);
        // 1、实体主键
        String taskEntryId = "";
        // In view "A" only a sub-entry id is accepted, and its absence stops the command with an
        // error. All other views read taskEntryId.
        if (StringUtils.equals("A", viewswitch)) {
            taskEntryId = object.getString("taskSubEntryId");
            if (StringUtils.isEmpty(taskEntryId)) {
                ctx.getView().showErrorNotification(ResManager.loadKDString("任务视图不能编辑任务。", "PmtsTaskPreEditCommand_1", "mmc-fmm-formplugin"));
                return;
            }
        } else {
            taskEntryId = object.getString("taskEntryId");
        }

        boolean exists = false;
        final String entityName = "pmts_task_pre";

        String taskId = "";
        String mpdmresourceid = "";
        // An empty id skips the query and leaves exists false, which ends in the refresh
        // notification. A non-numeric id makes Long.parseLong throw.
        if (StringUtils.isNotEmpty(taskEntryId)) {
            QFilter qFilter = new QFilter("sourceentryentity.id", "=", Long.parseLong(taskEntryId));
            String selectProperties = "id,sourceentryentity.mpdmresourceid";
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("query_" + entityName, entityName, selectProperties, qFilter.toArray(), null)) {
                // If several rows match, the values from the last row are kept.
                for (Row row : dataSet) {
                    taskId = row.getString("id");
                    mpdmresourceid = row.getString("sourceentryentity.mpdmresourceid");
                    exists = true;
                }
            }
        }

        if (exists) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pmts_task_pre_adjust");
            // The dialog receives the entry id, resource id and header id, with optype set to
            // sourceedit.
            showParameter.setCustomParam("tasksourceentryid", taskEntryId);
            showParameter.setCustomParam("mpdmresourceid", mpdmresourceid);
            showParameter.setCustomParam("taskid", taskId);
            showParameter.setCustomParam("optype", "sourceedit");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack("kd.pmc.pmts.formplugin.gantt.TaskPreBarPlugin", "PmtsTaskPreEditCommandCloseAction"));
            ctx.getView().showForm(showParameter);

        } else {
            ctx.getView().showErrorNotification(ResManager.loadKDString("数据可能已被删除，请刷新后重试。", "PmtsTaskPreEditCommand_2", "mmc-fmm-formplugin"));
        }

    }

    @Override
    public String getCommondNumber() {
        return "taskprebardeit";
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("编辑", "PmtsTaskPreEditCommand_0", "mmc-fmm-formplugin");
    }
}
