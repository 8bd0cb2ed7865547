/*
 * Demand periods of a resource from its time rule: a rule (fmm_resourcescheme) lists in its
 * timebillentry rows the parts of a bill's span (startpercent to endpercent) in which the resource
 * is needed.
 */
package kd.pmc.pmts.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.fmm.business.pojo.PeriodOp;
import kd.pmc.fmm.business.pojo.RuleOp;

public class ResourceCalHelper {

    /**
     * 时间规则的各行；没有规则时为空。
     */
    public static List<RuleOp> getRuleOpByRule(DynamicObject rule) {
        List<RuleOp> ruleOps = new ArrayList<>();
        // The rule is reloaded by its primary key to get its timebillentry rows. A null rule or a
        // record that no longer exists gives an empty list.
        DynamicObject stored = rule == null ? null : BusinessDataServiceHelper.loadSingle(rule.getPkValue(), "fmm_resourcescheme");
        if (stored == null) {
            return ruleOps;
        }
        for (DynamicObject line : stored.getDynamicObjectCollection("timebillentry")) {
            // Each row becomes one RuleOp with its stored start and end percent; its time labels
            // stay unset.
            ruleOps.add(new RuleOp(line.getBigDecimal("startpercent"), line.getBigDecimal("endpercent")));
        }
        return ruleOps;
    }

    /**
     * 单据计划开始至计划完成时间内，按时间规则（没有规则时按默认规则）的需求期间。
     */
    public static List<PeriodOp> calMainProgress(DynamicObject bill, DynamicObject rule) {
        // Reads the bill's planstartdate and planenddate and hands them to calPeriod.
        return calPeriod(rule, bill.getDate("planstartdate"), bill.getDate("planenddate"));
    }

    /**
     * 开始至完成时间内，按时间规则（没有规则时按默认规则）的需求期间；缺少时间时为空。
     */
    public static List<PeriodOp> calPeriod(DynamicObject rule, Date start, Date end) {
        // A null rule uses the default whole-span rule. A rule with no rows, or no stored record,
        // yields no periods at all rather than the default.
        List<RuleOp> ruleOps = rule == null ? getDefaultRules() : getRuleOpByRule(rule);
        for (RuleOp ruleOp : ruleOps) {
            // For example, start Jan 1 00:00 and end Jan 11 00:00 with a 20–50 row gives Jan 3
            // 00:00 to Jan 6 00:00. A null start or end clears every row's times.
            ruleOp.setTime(start, end);
        }
        // Missing dates therefore give an empty list here, not null.
        return calMultiPeriod(ruleOps);
    }

    /**
     * 默认规则：整个区间都需要资源。
     */
    public static List<RuleOp> getDefaultRules() {
        List<RuleOp> ruleOps = new ArrayList<>();
        // From 0 to 100 percent, so begin and end equal the given start and end.
        ruleOps.add(new RuleOp(BigDecimal.ZERO, BigDecimal.valueOf(100L)));
        return ruleOps;
    }

    /**
     * 已算出时间的规则行的需求期间，按开始时间排序。
     */
    public static List<PeriodOp> calMultiPeriod(List<RuleOp> ruleOps) {
        List<PeriodOp> periodOps = new ArrayList<>();
        for (RuleOp ruleOp : ruleOps) {
            // Rows whose times were not computed are skipped.
            if (ruleOp.getBeginDate() != null && ruleOp.getEndDate() != null) {
                periodOps.add(new PeriodOp(ruleOp.getBeginDate(), ruleOp.getEndDate()));
            }
        }
        // Sorted by begin date only; overlapping or touching periods are kept separate, not
        // merged.
        periodOps.sort(Comparator.comparing(PeriodOp::getBeginDate));
        return periodOps;
    }
}
