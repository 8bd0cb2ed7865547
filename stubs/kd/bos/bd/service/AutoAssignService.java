// Stand-in for the host's auto-assign service, on the store: plans (bd_autoassignplan: entitynumber, ctrlstrategy, planDetail),
// their details (bd_autoassignplandetail.entryentity: filtercondition, assignorg, containsub, useorg ids) and filter
// conditions (bd_autoassigncondition: condition, as "field = 'value' and …").
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.pojo.AutoAssignPlanDetail;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import standin.Expr;
import standin.Store;

/**
 * Answers each auto-assign query with selects on the current Store; the detail rows are selected
 * again for each plan on every call that needs them.
 */
public class AutoAssignService {
    public DynamicObjectCollection getAutoAssignPlan(String entity, List<Long> planIds) {
        DynamicObjectCollection plans = new DynamicObjectCollection();
        plans.addAll(Store.current().select("bd_autoassignplan",
                Arrays.asList(new QFilter("id", "in", planIds), new QFilter("entitynumber", "=", entity))));
        return plans;
    }

    /** The details of the plans, by plan id. */
    public Map<Long, List<AutoAssignPlanDetail>> getPlanDetailMap(List<Long> planIds) {
        Map<Long, List<AutoAssignPlanDetail>> details = new HashMap<>();
        for (DynamicObject plan : Store.current().select("bd_autoassignplan", Arrays.asList(new QFilter("id", "in", planIds)))) {
            // A plan whose detail has no rows still maps to an empty list.
            List<AutoAssignPlanDetail> rows = details.computeIfAbsent(plan.getLong("id"), k -> new ArrayList<>());
            for (DynamicObject row : detailRows(plan)) {
                rows.add(new AutoAssignPlanDetail(row.getLong("id"), row.getLong("filtercondition"), row.getLong("assignorg"),
                        (Boolean) row.get("containsub")));
            }
        }
        return details;
    }

    public List<Long> getFilterConditionIds(DynamicObjectCollection plans, Map<Long, List<AutoAssignPlanDetail>> planDetailMap) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject plan : plans) {
            planDetailMap.getOrDefault(plan.getLong("id"), Collections.emptyList()).forEach(d -> ids.add(d.getFilterConditionId()));
        }
        return ids;
    }

    public Map<Long, String> getFilterConditionMap(List<Long> conditionIds) {
        Map<Long, String> conditions = new HashMap<>();
        for (DynamicObject row : Store.current().select("bd_autoassigncondition", Arrays.asList(new QFilter("id", "in", conditionIds)))) {
            conditions.put(row.getLong("id"), row.getString("condition"));
        }
        return conditions;
    }

    /** The use orgs of each detail row. */
    public Map<Long, List<Long>> getPlanDetailIdUseOrgIdMap(Long viewId, DynamicObjectCollection plans) {
        // viewId is not read here; a later detail row with the same id replaces an earlier one's
        // orgs.
        Map<Long, List<Long>> useOrgs = new HashMap<>();
        for (DynamicObject plan : plans) {
            for (DynamicObject row : detailRows(plan)) {
                List<Long> orgs = new ArrayList<>();
                ((List<?>) row.get("useorg")).forEach(org -> orgs.add(Long.valueOf(org.toString())));
                useOrgs.put(row.getLong("id"), orgs);
            }
        }
        return useOrgs;
    }

    /** The records of the entity created by the assign org that meet the condition. */
    public List<Long> getBaseDataMatch(String entity, long assignOrgId, String condition, String ctrlStrategy) {
        // ctrlStrategy is not read here; the condition is evaluated in memory on each record the
        // assign org created, and only a TRUE result keeps it, so a null or non-Boolean result
        // drops the record.
        Expr expr = Expr.parse(StringUtils.isNotBlank(condition) ? condition : "id != null");
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : Store.current().select(entity, Collections.singletonList(new QFilter("createorg", "=", assignOrgId)))) {
            if (Boolean.TRUE.equals(expr.eval(row::get))) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** The orgs that stand in the control view (bos_org_structure). */
    public List<Long> getCuOrgIds(Long viewId, List<Long> orgIds) {
        List<Long> orgs = new ArrayList<>();
        Store.current().select("bos_org_structure", Arrays.asList(new QFilter("view", "=", viewId), new QFilter("org", "in", orgIds)))
                .forEach(row -> orgs.add(row.getLong("org")));
        return orgs;
    }

    private static List<DynamicObject> detailRows(DynamicObject plan) {
        List<DynamicObject> rows = new ArrayList<>();
        Store.current().select("bd_autoassignplandetail", Collections.singletonList(new QFilter("plan", "=", plan.getLong("id"))))
                .forEach(detail -> rows.addAll(detail.getDynamicObjectCollection("entryentity")));
        return rows;
    }
}
