/*
 * Plan times on a project's calendar: only the working days of the project calendar (mpdm_calendar
 * dateentry; day types 3 and 4 are rest days) count towards a duration. A time unit is an
 * mpdm_timeunit record whose calrate is its length in seconds.
 */
package kd.pmc.pmts.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.util.Date;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Walks day by day from a start time, asking CalendarHelper for each day's type and counting only
 * the elapsed milliseconds of working days. calEndTime and calEndTimeByCalendar spend a duration
 * this way; calPeriond measures one between two times.
 */
public class DateCalUtils {

    /** 日历中最多向后查找的天数 */
    private static final int MAX_DAYS = 3660;

    /**
     * 按项目日历从开始时间起计算工期的结束时间；项目、日历、开始时间、工期或时间单位缺失时返回 null。
     */
    public static Date calEndTime(String projectNumber, Date start, BigDecimal duration, DynamicObject timeUnit) {
        DynamicObject project = project(projectNumber);
        if (project == null || start == null || duration == null || timeUnit == null) {
            return null;
        }
        // Converts the duration to milliseconds, e.g. 1.5 with calrate 86400 gives 129,600,000;
        // longValue drops fractions of a millisecond.
        long left = duration.multiply(BigDecimal.valueOf(timeUnit.getLong("calrate") * 1000L)).longValue();
        DynamicObject org = project.getDynamicObject("createorg");
        // A missing create org is passed as 0.
        return endOnWorkDays(start, left, org == null ? 0L : org.getLong("id"), project.getDynamicObject("pjcale").getLong("id"));
    }

    /**
     * 按日历（id）从开始时间起计算工期的结束时间；时间单位为 mpdm_timeunit 的编码，为空时按天；开始时间、工期或日历缺失时返回 null。
     */
    public static Date calEndTimeByCalendar(Date start, BigDecimal duration, String timeUnitNumber, Long calendarId, Long orgId) {
        if (start == null || duration == null || calendarId == null || calendarId == 0L) {
            return null;
        }
        long rate = 86400L;
        if (timeUnitNumber != null) {
            DynamicObject timeUnit = BusinessDataServiceHelper.loadSingle("mpdm_timeunit", "calrate",
                    new QFilter[]{new QFilter("number", QCP.equals, timeUnitNumber)});
            // An unknown time unit number falls back to 86400 seconds, the same as passing no
            // number.
            rate = timeUnit == null ? rate : timeUnit.getLong("calrate");
        }
        return endOnWorkDays(start, duration.multiply(BigDecimal.valueOf(rate * 1000L)).longValue(), orgId == null ? 0L : orgId, calendarId);
    }

    /** 从开始时间起只计日历工作日，走完 left 毫秒的时刻 */
    private static Date endOnWorkDays(Date start, long left, long orgId, long calendarId) {
        // A zero or negative duration skips the loop and returns the start itself.
        Date cursor = start;
        for (int i = 0; i < MAX_DAYS && left > 0; i++) {
            Date next = nextDay(cursor);
            if (isWorkDay(orgId, calendarId, cursor)) {
                long span = next.getTime() - cursor.getTime();
                // Example: starting at 10:00 with 129,600,000 ms and two working days, the first
                // day spans 14 hours to midnight, leaving 79,200,000, which ends at 22:00 the next
                // day.
                if (span >= left) {
                    return new Date(cursor.getTime() + left);
                }
                left -= span;
            }
            // Non-working days are crossed without spending any duration.
            cursor = next;
        }
        return left > 0 ? null : cursor;
    }

    /**
     * 按项目日历计算开始到结束之间的工期（只计工作日），以时间单位计；项目或日历缺失时返回 null。
     */
    public static BigDecimal calPeriond(String projectNumber, Date start, Date end, DynamicObject timeUnit) {
        DynamicObject project = project(projectNumber);
        if (project == null || start == null || end == null || timeUnit == null) {
            return null;
        }
        long worked = 0L;
        Date cursor = start;
        while (cursor.before(end)) {
            // The last step is clipped at end, so only the part of the final day before end
            // counts; an end not after start yields 0.
            Date next = nextDay(cursor).before(end) ? nextDay(cursor) : end;
            if (isWorkDay(project, cursor)) {
                worked += next.getTime() - cursor.getTime();
            }
            cursor = next;
        }
        // Milliseconds are truncated to whole seconds, then divided by calrate to two decimals
        // with HALF_UP, e.g. 129,600 s / 86400 = 1.50; a calrate of 0 makes divide throw
        // ArithmeticException.
        return BigDecimal.valueOf(worked / 1000L).divide(BigDecimal.valueOf(timeUnit.getLong("calrate")), 2, RoundingMode.HALF_UP);
    }

    /** 有日历的项目，否则 null */
    private static DynamicObject project(String projectNumber) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle("pmpd_project", "number,pjcale,createorg",
                new QFilter[]{new QFilter("number", QCP.equals, projectNumber)});
        // A project without a calendar counts as missing, which the public methods report as null.
        return project == null || project.getDynamicObject("pjcale") == null ? null : project;
    }

    private static boolean isWorkDay(DynamicObject project, Date date) {
        DynamicObject org = project.getDynamicObject("createorg");
        return isWorkDay(org == null ? 0L : org.getLong("id"), project.getDynamicObject("pjcale").getLong("id"), date);
    }

    private static boolean isWorkDay(long orgId, long calendarId, Date date) {
        String type = CalendarHelper.getWorkDateType(orgId, "A", "C", calendarId, date);
        return !"3".equals(type) && !"4".equals(type);
    }

    /** 次日零点 */
    private static Date nextDay(Date date) {
        // Uses the system default zone, so a cursor in mid-day gets a partial span, and a day
        // around a daylight-saving change may not be 24 hours long.
        return Date.from(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().plusDays(1)
                .atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
