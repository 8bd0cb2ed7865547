// Stand-in for the host's organisation service: superiors and subordinates from bos_org_structure rows (org, parent, view),
// conversions between view types from bos_org_relation rows (fromorg, toorg, fromviewtype, toviewtype).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class OrgUnitServiceHelper {
    /** The root organisation: the one in bos_org_structure without a superior (0 when there is none). */
    public static long getRootOrgId() {
        return Store.current().select("bos_org_structure", Arrays.asList(new QFilter("parent", "=", null))).stream()
                .findFirst().map(row -> row.getLong("org")).orElse(0L);
    }

    /** Whether the org has the business function: its bos_org flag (02 purchase fispurchase, 04 production fisproduce, 05 inventory fisinventory). */
    public static boolean checkOrgFunction(Long orgId, String function) {
        DynamicObject org = Store.current().load("bos_org", orgId);
        String flag = "02".equals(function) ? "fispurchase" : "04".equals(function) ? "fisproduce" : "05".equals(function) ? "fisinventory" : null;
        return org != null && flag != null && org.getBoolean(flag);
    }

    /** The organisations that orgId converts to from one view type to the other. */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId) {
        List<Long> ids = new ArrayList<>();
        List<QFilter> filters = Arrays.asList(new QFilter("fromorg", "=", orgId), new QFilter("fromviewtype", "=", fromViewType),
                new QFilter("toviewtype", "=", toViewType));
        for (DynamicObject row : Store.current().select("bos_org_relation", filters)) {
            ids.add(row.getLong("toorg"));
        }
        return ids;
    }

    /** Each given org that has a superior in views of the given type, with that superior's id. */
    public static Map<Long, Long> getDirectSuperiorOrg(String viewType, List<Long> orgIds) {
        Map<Long, Long> superiors = new HashMap<>();
        List<QFilter> filters = Arrays.asList(new QFilter("view.treetype", "=", viewType), new QFilter("org", "in", orgIds));
        for (DynamicObject row : Store.current().select("bos_org_structure", filters)) {
            if (row.get("parent") != null) {
                superiors.put(row.getLong("org"), row.getLong("parent"));
            }
        }
        return superiors;
    }

    /** The orgs related to the param's org in bos_org_biz_relation rows (fromorg, toorg, fromviewtype, toviewtype). */
    public static List<Long> getBizRelationOrgIds(OrgRelationParam param) {
        boolean from = "fromorg".equals(param.getDirectViewType());
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(from ? "fromorg" : "toorg", "=", param.getOrgId()));
        if (param.getFromViewType() != null) {
            filters.add(new QFilter("fromviewtype", "=", param.getFromViewType()));
        }
        if (param.getToViewType() != null) {
            filters.add(new QFilter("toviewtype", "=", param.getToViewType()));
        }
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : Store.current().select("bos_org_biz_relation", filters)) {
            orgIds.add(row.getLong(from ? "toorg" : "fromorg"));
        }
        return orgIds;
    }

    /** The orgs below the given ones in the view of that number, the given ones first when includeSelf. */
    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        return subordinates(new QFilter("view.number", "=", viewNumber), orgIds, includeSelf);
    }

    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf, boolean onlyEnable) {
        return subordinates(new QFilter("view", "=", viewId), orgIds, includeSelf);
    }

    private static List<Long> subordinates(QFilter view, List<Long> orgIds, boolean includeSelf) {
        Set<Long> found = new LinkedHashSet<>(orgIds);
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject row : Store.current().select("bos_org_structure", Arrays.asList(view, new QFilter("parent", "in", level)))) {
                if (found.add(row.getLong("org"))) {
                    next.add(row.getLong("org"));
                }
            }
            level = next;
        }
        if (!includeSelf) {
            found.removeAll(orgIds);
        }
        return new ArrayList<>(found);
    }
}
