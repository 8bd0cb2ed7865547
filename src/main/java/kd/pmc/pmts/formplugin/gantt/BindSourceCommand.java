/*
 * Handles dropping a resource onto a Gantt task: it reads the drop target and drag source from the
 * command's JSON arguments, loads the task and the resource, and opens the modal form
 * pmts_task_pre_adjust only when the resource's group number is equipment, personresource or
 * manperson. The model value viewswitch chooses the branch. For "A", the task id comes from the
 * drop item. Otherwise the resource is found through the task's source entry row, or the drop
 * item's parent id. The dialog's close result goes to the action BindSourceCommandCloseAction in
 * TaskPreBarPlugin, so closedCallBack here does nothing.
 */
package kd.pmc.pmts.formplugin.gantt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttevent.itf.IGanttCommandClosedCallBack;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.fmm.personplan.common.model.ResourceInfoModel;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 绑定资源
 */

public class BindSourceCommand extends AbstractGanttCommand implements IGanttCommandClosedCallBack{

    /**
     * Shared class logger, used only to note a resource id that matches no mpdm_resource row.
     */
    private static Log logger = LogFactory.getLog(BindSourceCommand.class);

    /**
     * Entity number of the task bill; it is both loaded by id and queried through its
     * sourceentryentity entry.
     */
    private static final String TASK_PRE = "pmts_task_pre";

    @Override
    public void execute(GanttCommandContext ctx) {

        // The argument string must be a JSON object with dropItem, a GanttTaskModel, and dragItem,
        // a ResourceInfoModel; without them the parse below yields nulls and the getters fail.
        String args = ctx.geteArgs();
        JSONObject jsonObj = JSON.parseObject(args);
        //获取放置目标的条目信息
        GanttTaskModel taskModel = JSON.parseObject(jsonObj.getString("dropItem"),GanttTaskModel.class);
        //获取拖动源的资源信息
        ResourceInfoModel personInfoModel = JSON.parseObject(jsonObj.getString("dragItem"),ResourceInfoModel.class);

        IFormView view = ctx.getView();
        String viewswitch = (String) view.getModel().getValue("viewswitch");

        // Long.parseLong throws NumberFormatException when the object id or task entry id is null
        // or not numeric, so both ids must be numeric strings.
        Long taskId = Long.parseLong(taskModel.getObjId());
        String parentObjId = taskModel.getParentObjId();
        Long taskEntryId = Long.parseLong(taskModel.getTaskEntryId());
        String resourceId = personInfoModel.getObjId();

        // In view "A" the drop item's object id is the task id and the drag item's id is the
        // mpdm_resource id.
        if (StringUtils.equals(viewswitch,"A")) {
            QFilter qFilter = new QFilter("id","=",taskId);
            DynamicObject taskBill = BusinessDataServiceHelper.loadSingle(TASK_PRE,qFilter.toArray());
            // A missing task stops the command with a tip to the user, before any resource lookup.
            if (null == taskBill) {
                String messge = ResManager.loadKDString("所选任务不存在。", "BindSourceCommand_0", "mmc-fmm-formplugin");
                ctx.getView().showTipNotification(messge);
                return;
            }

            QFilter resourceQFilter =new QFilter("id","=",Long.parseLong(resourceId));
            DynamicObject resourceDyn = BusinessDataServiceHelper.loadSingle("mpdm_resource",resourceQFilter.toArray());
            // Unlike the missing task, a missing resource is only logged and the user sees
            // nothing.
            if (null == resourceDyn) {
                logger.info("kd.pmc.pmts.formplugin.gantt.BindSourceCommand.execute resourceDyn is null");
                return;
            }
            // The resource group's number decides whether the adjust dialog opens; any other
            // number falls to default and nothing happens.
            DynamicObject group = resourceDyn.getDynamicObject("group");
            String sourceType = group.getString("number");

            switch (sourceType){
                case "equipment"://机器设备
                case "personresource"://部门人力资源
                case "manperson"://人员资源

                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("pmts_task_pre_adjust");
                    //资源列id
                    showParameter.setCustomParam("tasksourceentryid","0");
                    //物料资源id
                    showParameter.setCustomParam("mpdmresourceid",resourceDyn.getString("id"));
                    //任务id
                    showParameter.setCustomParam("taskid",String.valueOf(taskId));
                    showParameter.setCustomParam("optype","bindsource");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);

                    //回调函数
                    showParameter.setCloseCallBack(new CloseCallBack("kd.pmc.pmts.formplugin.gantt.TaskPreBarPlugin",
                            "BindSourceCommandCloseAction"));
                    ctx.getView().showForm(showParameter);
                    break;
                default:
                    break;
            }

        } else {

            // In this branch the task bill is looked up by the drag item's id, not by the drop
            // item's id.
            String pmtsTaskEntity = TASK_PRE;

            QFilter qFilter = new QFilter("id","=",Long.parseLong(resourceId));
            DynamicObject taskBill = BusinessDataServiceHelper.loadSingle("pmts_task_pre",qFilter.toArray());
            if (null == taskBill) {
                String messge = ResManager.loadKDString("所选任务不存在。", "BindSourceCommand_0", "mmc-fmm-formplugin");
                ctx.getView().showTipNotification(messge);
                return;
            }

            // 0 marks "not found" so that the fallback below can run when the entry query returns
            // no row.
            Long mpdmResourceId = 0L;
            QFilter qfilter = new QFilter("sourceentryentity.id","in",taskEntryId);
            String selectProperties ="sourceentryentity.mpdmresourceid";
            // The query filters by the single task entry id; if several rows came back, the last
            // one read would win. The try-with-resources closes the DataSet even if reading a row
            // throws.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "_query" + pmtsTaskEntity, pmtsTaskEntity,
                    selectProperties, qfilter.toArray(), null)) {
                for (Row row : dataSet) {
                    mpdmResourceId = row.getLong("sourceentryentity.mpdmresourceid");
                }
            }

            // Fallback example: taskEntryId 55 matches no row, so mpdmResourceId stays 0;
            // parentObjId "900" then gives resource id 900.
            if (mpdmResourceId == 0){
                mpdmResourceId = Long.parseLong(parentObjId);
            }
            //获取对应的资源信息
            QFilter resourceQFilter =new QFilter("id","=",mpdmResourceId);
            // As in view "A", a resolved id that matches no mpdm_resource row is only logged.
            DynamicObject resourceDyn = BusinessDataServiceHelper.loadSingle("mpdm_resource",resourceQFilter.toArray());
            if (null == resourceDyn) {
                logger.info("kd.pmc.pmts.formplugin.gantt.BindSourceCommand.execute resourceDyn is null");
                return;
            }
            DynamicObject group = resourceDyn.getDynamicObject("group");
            String sourceType = group.getString("number");

            switch (sourceType){
                case "equipment"://机器设备
                case "personresource"://部门人力资源
                case "manperson"://人员资源

                    FormShowParameter showParameter = new FormShowParameter();

                    showParameter.setFormId("pmts_task_pre_adjust");
                    //资源列id
                    showParameter.setCustomParam("tasksourceentryid","0");
                    //物料资源id
                    showParameter.setCustomParam("mpdmresourceid",resourceDyn.getString("id"));
                    //任务id
                    showParameter.setCustomParam("taskid",resourceId);
                    showParameter.setCustomParam("optype","bindsource");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);

                    //回调函数
                    showParameter.setCloseCallBack(new CloseCallBack("kd.pmc.pmts.formplugin.gantt.TaskPreBarPlugin",
                            "BindSourceCommandCloseAction"));
                    ctx.getView().showForm(showParameter);
                    break;
                default:
                    break;
            }
        }

    }


    /**
     * 右键菜单名称
     * @return
     */
    @Override
    public String getCommondName() {
        // Localized label of the context-menu entry for this command.
        return ResManager.loadKDString("绑定人员","BindSourceCommand_2","mmc-fmm-formplugin");
    }

    /**
     * 右键菜单编码
     * @return
     */
    @Override
    public String getCommondNumber() {
        // Fixed command number that identifies this command among the Gantt commands.
        return "dropInSide";
    }

    /**
     * Required by IGanttCommandClosedCallBack; left empty because the dialog opened above routes
     * its close to TaskPreBarPlugin.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) throws KDBizException {
    }
}
