/*
 * Gantt command that opens the pom_resready report modally for one project task. The task id comes
 * from taskEntryId in the command's JSON arguments or, when that is empty, from the object id of
 * the current row. The report is filtered by the view's project, that task and dimension group
 * value 1. When neither source yields an id, nothing is shown.
 */
package kd.pmc.pmts.formplugin.gantt.command;

import com.alibaba.fastjson.JSONObject;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.report.ReportShowParameter;
import kd.pmc.pmts.common.util.BindOrderUtils;

public class ViewResourceDetailCommand extends AbstractGanttCommand {
    @Override
    public void execute(GanttCommandContext ctx) throws KDBizException {
        String args = ctx.geteArgs();
        JSONObject object = JSONObject.parseObject(args);
        String taskId = object.getString("taskEntryId");
        if (StringUtils.isEmpty(taskId)) {
            GanttRowDataModel rowModel = GanttUtils.getRowDataModel(ctx.getFilterArg().getFilterDataJson());// 获取当前行数据
            taskId = rowModel.getObjId();
        }
        if (StringUtils.isNotEmpty(taskId)) {
            // 创建显示参数
            ReportShowParameter report = new ReportShowParameter();
            report.setFormId("pom_resready");
            // 设置打开类型
            report.getOpenStyle().setShowType(ShowType.Modal);
            // 创建查询参数
            ReportQueryParam queryParam = new ReportQueryParam();
            FilterInfo filter = queryParam.getFilter();
            // The project id is read from the view through BindOrderUtils, so the report stays
            // limited to the same project as the Gantt.
            filter.addFilterItem("projectfilter", BindOrderUtils.getProjectId(ctx.getView()));
            // Long.parseLong throws NumberFormatException when the id is present but not numeric.
            filter.addFilterItem("projecttaskfilter", Long.valueOf(Long.parseLong(taskId)));
            filter.addFilterItem("dimenradiogroup", "1");
            report.setQueryParam(queryParam);
            ctx.getView().showForm(report);
        }
    }

    @Override
    public String getCommondNumber() {
        return "viewResourceDetail";
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("资源详情", "ViewResourceDetailCommand_0", "mmc-fmm-formplugin", new Object[0]);
    }
}
