/*
 * Resource demands of tasks that lack a demand date: the pmts_task rows of hmresourcesentity (people and
 * resource groups) and equipmententry whose begin or end date is empty.
 */
package kd.pmc.pmts.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Only rows that have a resource and at least one empty demand date appear; tasks with no such
 * rows are absent from the result.
 */
public class PmtsResourceHelper {

    /**
     * 查询缺少需求日期的任务资源，按任务 id 分组；键 number、name（任务）、type（资源实体）、entryid、
     * resourcenumber、resourcename、demandbegindate、demandenddate。
     */
    public static Map<Object, Set<Map<String, Object>>> queryNoDataTask(Set<Object> taskIds) {
        Map<Object, Set<Map<String, Object>>> result = new LinkedHashMap<>(16);
        Set<Long> ids = new LinkedHashSet<>(taskIds.size());
        // Ids may arrive as any type and each goes through toString, so 1001 and "1001" both
        // become 1001L; a non-numeric id throws NumberFormatException.
        taskIds.forEach(id -> ids.add(Long.valueOf(id.toString())));
        for (DynamicObject task : BusinessDataServiceHelper.load("pmts_task", "id,number,name,hmresourcesentity,equipmententry",
                new QFilter[] {new QFilter("id", "in", ids)})) {
            for (DynamicObject entry : task.getDynamicObjectCollection("hmresourcesentity")) {
                // When a row has both a resource group and a user, the group wins and the row is
                // typed mpdm_manresourcegroup.
                boolean isGroup = entry.getDynamicObject("manresourcegroup") != null;
                DynamicObject resource = isGroup ? entry.getDynamicObject("manresourcegroup") : entry.getDynamicObject("hsusersys");
                // Human rows read demandbegdate and demandendate, unlike the equipment rows, but
                // both end up under the same keys demandbegindate and demandenddate.
                addRow(result, task, entry, resource, isGroup ? "mpdm_manresourcegroup" : "bos_user",
                        entry.getDate("demandbegdate"), entry.getDate("demandendate"));
            }
            for (DynamicObject entry : task.getDynamicObjectCollection("equipmententry")) {
                addRow(result, task, entry, entry.getDynamicObject("equipmentnum"), "mpdm_equipment",
                        entry.getDate("demandbegindate"), entry.getDate("demandenddate"));
            }
        }
        return result;
    }

    private static void addRow(Map<Object, Set<Map<String, Object>>> result, DynamicObject task, DynamicObject entry,
            DynamicObject resource, String type, Date begin, Date end) {
        // A row is kept when its resource is set and either date is missing: begin set with end
        // empty is reported, both set is not.
        if (resource == null || (begin != null && end != null)) {
            return;
        }
        Map<String, Object> row = new HashMap<>(16);
        row.put("number", task.getString("number"));
        row.put("name", task.getString("name"));
        row.put("type", type);
        row.put("entryid", entry.getPkValue());
        row.put("resourcenumber", resource.getString("number"));
        row.put("resourcename", resource.getString("name"));
        row.put("demandbegindate", begin);
        row.put("demandenddate", end);
        // Rows are grouped by task pk. HashMaps compare by content, so two entry rows could only
        // collapse into one if their entryid matched too.
        result.computeIfAbsent(task.getPkValue(), k -> new LinkedHashSet<>()).add(row);
    }
}
