/*
 * Day counts between calendar dates.
 */
package kd.pmc.pmbd.common.util;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

public class TimeUtils {

    /**
     * 两个日期相差的天数（只看年月日）。
     */
    public static int daysBetween(Calendar start, Calendar end) {
        // Calendar months start at 0 and LocalDate months start at 1, hence the +1; the time of
        // day is dropped.
        LocalDate from = LocalDate.of(start.get(Calendar.YEAR), start.get(Calendar.MONTH) + 1, start.get(Calendar.DAY_OF_MONTH));
        LocalDate to = LocalDate.of(end.get(Calendar.YEAR), end.get(Calendar.MONTH) + 1, end.get(Calendar.DAY_OF_MONTH));
        // The result is negative when end is before start. For example, 2024-01-31 to 2024-03-01
        // gives 30, because February has 29 days that year.
        return (int) ChronoUnit.DAYS.between(from, to);
    }
}
