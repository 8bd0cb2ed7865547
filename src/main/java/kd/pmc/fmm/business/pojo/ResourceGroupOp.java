/*
 * The rows of one resource under one time rule for one plan span: the key by which a bill's resource rows are
 * grouped, and the demand periods of the group.
 */
package kd.pmc.fmm.business.pojo;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmc.pmts.business.helper.ResourceCalHelper;

public class ResourceGroupOp {

    private final Object resourcePk;

    private final DynamicObject rule;

    private final Date planStart;

    private final Date planEnd;

    public ResourceGroupOp(Object resourcePk, DynamicObject rule, Date planStart, Date planEnd) {
        this.resourcePk = resourcePk;
        this.rule = rule;
        this.planStart = planStart;
        this.planEnd = planEnd;
    }

    /**
     * 计划开始至计划完成时间内，按时间规则（没有规则时按默认规则）的需求期间；缺少计划时间时为 null。
     */
    public List<PeriodOp> getPeriod() {
        if (planStart == null || planEnd == null) {
            return null;
        }
        return ResourceCalHelper.calPeriod(rule, planStart, planEnd);
    }

    private Object rulePk() {
        return rule == null ? null : rule.getPkValue();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ResourceGroupOp)) {
            return false;
        }
        ResourceGroupOp that = (ResourceGroupOp) other;
        return Objects.equals(resourcePk, that.resourcePk) && Objects.equals(rulePk(), that.rulePk())
                && Objects.equals(planStart, that.planStart) && Objects.equals(planEnd, that.planEnd);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourcePk, rulePk(), planStart, planEnd);
    }
}
