/*
 * Periods in a project's time unit. A time unit is an mpdm_timeunit record: its number and calrate,
 * the unit's length in seconds.
 */
package kd.pmc.pmpd.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TimeUnitUtils {

    private static final BigDecimal DAY_SECONDS = BigDecimal.valueOf(86400L);

    /**
     * 开始到结束的时长，以时间单位计。
     */
    public static BigDecimal calPeriod(String timeUnitNumber, Date start, Date end) {
        // The millisecond difference is truncated to whole seconds before dividing, and is
        // negative when end precedes start.
        BigDecimal seconds = BigDecimal.valueOf((end.getTime() - start.getTime()) / 1000L);
        // Rounds to two decimals, half up. For example, a 1.5-day span is 129600 s, and a unit
        // with calrate 86400 gives 1.50.
        return seconds.divide(calrate(timeUnitNumber), 2, RoundingMode.HALF_UP);
    }

    /**
     * 开始到结束的时长，以时间单位计；mode 为 1 时按自然天数（含首尾）计算。
     */
    public static BigDecimal calPeriod(String timeUnitNumber, Date start, Date end, int mode) {
        // Any mode other than 1 uses the exact elapsed time.
        if (mode != 1) {
            return calPeriod(timeUnitNumber, start, end);
        }
        // Counts calendar days in the JVM zone with both ends included, so the 1st at 18:00 to the
        // 3rd at 08:00 gives 2 + 1 = 3, whatever the times.
        long days = ChronoUnit.DAYS.between(day(start), day(end)) + 1;
        // For example, 3 days is 259200 s, and a unit with calrate 3600 gives 72.00.
        return BigDecimal.valueOf(days).multiply(DAY_SECONDS).divide(calrate(timeUnitNumber), 2, RoundingMode.HALF_UP);
    }

    /**
     * 开始后经过以时间单位计的时长的结束时间。
     */
    public static Date calEndDate(String timeUnitNumber, Date start, BigDecimal duration) {
        // Inverse of calPeriod: duration times calrate seconds times 1000 ms, with any fraction of
        // a millisecond dropped. For example, 2.5 with calrate 86400 adds 216000000 ms.
        return new Date(start.getTime() + duration.multiply(calrate(timeUnitNumber)).multiply(BigDecimal.valueOf(1000L)).longValue());
    }

    private static LocalDate day(Date date) {
        // Uses the JVM default zone, so the day a Date falls on depends on the server's zone.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** 时间单位的秒数 */
    private static BigDecimal calrate(String timeUnitNumber) {
        // The time unit is queried on every call; nothing is cached.
        DynamicObject unit = QueryServiceHelper.queryOne("mpdm_timeunit", "calrate",
                new QFilter[]{new QFilter("number", QCP.equals, timeUnitNumber)});
        return BigDecimal.valueOf(unit.getLong("calrate"));
    }
}
