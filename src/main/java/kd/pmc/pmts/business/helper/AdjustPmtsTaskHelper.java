/*
 * Applies a gantt drag to a pmts_task. It parses the bar JSON from the command context and loads
 * the task by its numeric id. It then writes the dragged start and end either to the task or to
 * one subsection row, widening the task to cover every subsection in the second case. Finally it
 * saves the task and hands it to SimpleTaskCaculateHelper.caculateNewTask. An empty string means
 * success; the only non-empty result is the localized not-found message.
 */
package kd.pmc.pmts.business.helper;

import java.util.Date;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 任务甘特图拖拽调整帮助类
 */
public class AdjustPmtsTaskHelper {

    /**
     * 保存拖拽后的任务条：任务条改任务的计划开始、完成时间，分段子条改对应分段（subsectionentry）的时间、任务的计划时间取各分段的跨度，再推后其后置任务；
     * 返回错误信息，无错误时为空
     */
    public static String updateData(GanttCommandContext ctx, GanttLogModel ganttLogModel) {
        JSONObject bar = JSONObject.parseObject(ctx.geteArgs());
        String taskId = bar.getString("taskEntryId");
        // A missing or non-numeric id skips the load and takes the same not-found path as a
        // deleted task.
        DynamicObject task = StringUtils.isNumeric(taskId)
                ? BusinessDataServiceHelper.loadSingle("pmts_task", new QFilter("id", "=", Long.parseLong(taskId)).toArray()) : null;
        if (task == null) {
            return ResManager.loadKDString("数据可能已被删除，请刷新后重试。", "AdjustPmtsTaskHelper_0", "mmc-fmm-business");
        }
        Date start = TypeUtils.castToDate(bar.get("startDate"));
        Date end = TypeUtils.castToDate(bar.get("endDate"));
        String subEntryId = bar.getString("taskSubEntryId");
        // A blank subsection id means the whole task bar was dragged, so start and end go straight
        // to the task.
        if (StringUtils.isNotBlank(subEntryId)) {
            for (DynamicObject subsection : task.getDynamicObjectCollection("subsectionentry")) {
                // Compared as strings because the JSON id is a string; a subsection that matches
                // none of the rows changes nothing there.
                if (subEntryId.equals(subsection.getString("id"))) {
                    subsection.set("subplanstartdate", start);
                    subsection.set("subsubplanenddate", end);
                }
            }
            // 任务的计划时间取各分段的最早开始、最晚完成
            for (DynamicObject subsection : task.getDynamicObjectCollection("subsectionentry")) {
                Date subStart = subsection.getDate("subplanstartdate");
                Date subEnd = subsection.getDate("subsubplanenddate");
                // start and end begin as the dragged values and only widen, and null subsection
                // dates are ignored. For example, another subsection on Mar 1–5 with the dragged
                // one now Mar 3–9 gives the task Mar 1–9.
                start = subStart != null && subStart.before(start) ? subStart : start;
                end = subEnd != null && subEnd.after(end) ? subEnd : end;
            }
        }
        task.set("planstartdate", start);
        task.set("planenddate", end);
        // The task is saved before successor tasks are recalculated from it.
        SaveServiceHelper.save(new DynamicObject[] {task});
        SimpleTaskCaculateHelper.caculateNewTask(task);
        return "";
    }
}
