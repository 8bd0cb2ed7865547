/*
 * A period in which a resource is needed.
 */
package kd.pmc.fmm.business.pojo;

import java.util.Date;

/**
 * Holds a pair of dates built by ResourceCalHelper.calMultiPeriod from a RuleOp's computed begin
 * and end; the two dates are not checked against each other.
 */
public class PeriodOp {

    private final Date beginDate;

    private final Date endDate;

    public PeriodOp(Date beginDate, Date endDate) {
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
