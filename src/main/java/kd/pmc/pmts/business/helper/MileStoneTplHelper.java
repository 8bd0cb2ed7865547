/*
 * Imports a milestone plan template (pmpd_milestonetpl, tree rows treeentryentity with biztype A milestone,
 * B WBS, C task) into a project: WBS rows become pmts_wbs records, milestones and tasks pmts_task records,
 * each under the record made from its parent row or, for top rows, under the chosen node.
 */
package kd.pmc.pmts.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MileStoneTplHelper {

    /**
     * 导入计划模板：entryIds 为空时导入全部分录；parentObjId 为 0 时导入到项目下，否则导入到该 WBS 下。
     */
    public static void importTplDatas(IFormView view, long tplId, long projectId, long parentObjId, List<Long> entryIds) {
        DynamicObject tpl = BusinessDataServiceHelper.loadSingle(tplId, "pmpd_milestonetpl");
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "pmpd_project");
        // A parentObjId of 0 gives no parent WBS, so top rows hang directly under the project.
        DynamicObject parentWbs = parentObjId == 0 ? null : BusinessDataServiceHelper.loadSingle(parentObjId, "pmts_wbs");
        // 模板分录 id → 生成的 WBS
        Map<Long, DynamicObject> wbsByRow = new HashMap<>(16);
        // Tasks are collected and saved in one batch after the loop, while WBS records are saved
        // as they are met because later rows refer to them.
        List<DynamicObject> tasks = new ArrayList<>(16);
        // Rows are taken in collection order, so a row finds its parent WBS only if the parent row
        // came earlier and was itself imported.
        for (DynamicObject row : tpl.getDynamicObjectCollection("treeentryentity")) {
            long rowId = row.getLong("id");
            // Null or empty entryIds imports every row. Otherwise unlisted rows are skipped, and
            // the children of a skipped WBS row fall back to the chosen node.
            if (entryIds != null && !entryIds.isEmpty() && !entryIds.contains(rowId)) {
                continue;
            }
            // A pid missing from the map gives parentWbs, which is null when importing under the
            // project. This covers a top row, a skipped parent, or a parent that is a milestone or
            // task row.
            DynamicObject parent = wbsByRow.getOrDefault(row.getLong("pid"), parentWbs);
            String biztype = row.getString("biztype");
            // 编码：模板编码-分录序号
            String number = tpl.getString("number") + "-" + row.getInt("seq");
            // Only B becomes a WBS; every other biztype, including values other than A and C,
            // becomes a task.
            if ("B".equals(biztype)) {
                DynamicObject wbs = BusinessDataServiceHelper.newDynamicObject("pmts_wbs");
                wbs.set("number", number);
                wbs.set("name", row.getString("wbsname"));
                wbs.set("projectnum", project);
                wbs.set("parent", parent);
                wbs.set("milestonetpl", tpl);
                // Saved at once so the object stored in wbsByRow is persisted before child rows
                // and tasks point at it.
                SaveServiceHelper.save(new DynamicObject[] {wbs});
                wbsByRow.put(rowId, wbs);
            } else {
                DynamicObject task = BusinessDataServiceHelper.newDynamicObject("pmts_task");
                // A gives schedule type 3 and the milestone name; any other value gives 1 and the
                // task name.
                boolean milestone = "A".equals(biztype);
                task.set("number", number);
                task.set("name", row.getString(milestone ? "milestonename" : "taskname"));
                task.set("projectnum", project);
                task.set("wbs", parent);
                task.set("scheduletype", milestone ? "3" : "1");
                // planperiod is copied unchanged into plantime.
                task.set("plantime", row.get("planperiod"));
                task.set("milestonetpl", tpl);
                tasks.add(task);
            }
        }
        // One save call for all tasks; the array is empty when the template has no task rows left
        // after filtering.
        SaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
    }

    /**
     * 模板是否已导入到项目。
     */
    public static boolean isImport(long tplId, long projectId) {
        // The same two filters serve both entities: records of this project created from this
        // template.
        QFilter[] filters = {new QFilter("projectnum", "=", projectId), new QFilter("milestonetpl", "=", tplId)};
        // True if any WBS or task from the template exists; the task query runs only when no WBS
        // matches.
        return QueryServiceHelper.exists("pmts_wbs", filters) || QueryServiceHelper.exists("pmts_task", filters);
    }
}
