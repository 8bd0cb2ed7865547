// Replacement of another module's replace-plan service: writes the execution log (mpdm_replaceplan_log) of a batch run.
package kd.bd.mpdm.business.bom;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReplacePlanBusiness {
    /**
     * One log with a row per entry to update: its group, the plan (null when deleting) and the entry's priority.
     * srcType is A for BOMs and B for recipes. Returns the log's id.
     */
    public Long insertExecLogByBatch(Map<String, Long> groupPlanMap, Map<String, Set<Long>> groupEntryMap, Long orgId,
            String opKey, Map<Long, Integer> priorityMap, String srcType) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mpdm_replaceplan_log");
        log.set("org", orgId);
        log.set("opkey", opKey);
        log.set("srctype", srcType);
        log.set("status", "A");
        log.set("createtime", new Date());
        DynamicObjectCollection rows = log.getDynamicObjectCollection("entryentity");
        String entry = "A".equals(srcType) ? "entry" : "groupentity";
        Map<Long, Long> bomOfEntry = new HashMap<>();
        groupEntryMap.values().forEach(entryIds -> QueryServiceHelper.query("A".equals(srcType) ? "pdm_mftbom" : "fmm_programe",
                "id," + entry + ".id entryid", new QFilter[] { new QFilter(entry + ".id", "in", entryIds) })
                .forEach(r -> bomOfEntry.put(r.getLong("entryid"), r.getLong("id"))));
        groupEntryMap.forEach((groupNo, entryIds) -> entryIds.forEach(entryId -> {
            DynamicObject row = rows.addNew();
            row.set("bomid", bomOfEntry.get(entryId));
            row.set("replacegroup", groupNo);
            row.set("replaceplan", groupPlanMap.get(groupNo));
            row.set("bomentryid", entryId);
            row.set("priority", priorityMap.get(entryId));
        }));
        if (rows.isEmpty()) {
            return null;
        }
        SaveServiceHelper.save(new DynamicObject[] { log });
        return log.getLong("id");
    }
}
