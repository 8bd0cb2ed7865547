/*
 * One line of a time rule (a timebillentry row of fmm_resourcescheme): the resource is needed from
 * startpercent to endpercent of the span between two dates of a bill, the dates being named by their
 * labels (field keys).
 */
package kd.pmc.fmm.business.pojo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class RuleOp {

    private final BigDecimal startPercent;

    private final BigDecimal endPercent;

    private String startTimeLabel;

    private String endTimeLabel;

    private Date beginDate;

    private Date endDate;

    public RuleOp(BigDecimal startPercent, BigDecimal endPercent) {
        this.startPercent = startPercent;
        this.endPercent = endPercent;
    }

    public void setStartTimeLabel(String startTimeLabel) {
        this.startTimeLabel = startTimeLabel;
    }

    public void setEndTimeLabel(String endTimeLabel) {
        this.endTimeLabel = endTimeLabel;
    }

    /**
     * 按标签读取单据的开始、结束时间，算出本规则的需求开始、结束时间；任一时间为空时不计算。
     */
    public void setTimeByLabel(DynamicObject bill) {
        setTime(bill.getDate(startTimeLabel), bill.getDate(endTimeLabel));
    }

    /**
     * 按开始、结束时间算出本规则的需求开始、结束时间；任一时间为空时不计算。
     */
    public void setTime(Date start, Date end) {
        if (start == null || end == null) {
            beginDate = null;
            endDate = null;
            return;
        }
        beginDate = at(start, end, startPercent);
        endDate = at(start, end, endPercent);
    }

    private static Date at(Date start, Date end, BigDecimal percent) {
        BigDecimal span = BigDecimal.valueOf(end.getTime() - start.getTime());
        return new Date(start.getTime() + span.multiply(percent).divide(BigDecimal.valueOf(100L)).longValue());
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
