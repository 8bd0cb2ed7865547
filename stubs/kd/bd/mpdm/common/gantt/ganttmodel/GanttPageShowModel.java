// Stand-in for another module's gantt page-show settings: the warning days of a task's end, cached per page as pageShowSet.
package kd.bd.mpdm.common.gantt.ganttmodel;

import java.math.BigDecimal;

public class GanttPageShowModel {
    private final BigDecimal advanceWarningDay;
    private final BigDecimal overdueWarningDay;

    public GanttPageShowModel(BigDecimal advanceWarningDay, BigDecimal overdueWarningDay) {
        this.advanceWarningDay = advanceWarningDay;
        this.overdueWarningDay = overdueWarningDay;
    }

    public BigDecimal getAdvanceWarningDay() {
        return advanceWarningDay;
    }

    public BigDecimal getOverdueWarningDay() {
        return overdueWarningDay;
    }
}
