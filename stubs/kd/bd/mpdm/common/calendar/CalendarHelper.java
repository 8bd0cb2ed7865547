// Stand-in for another module's calendar helper: reads mpdm_calendar rows from the store.
package kd.bd.mpdm.common.calendar;

import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class CalendarHelper {
    /** Ids of the org's own calendars of the given type and status; a new, mutable set. */
    public static Set<Long> getCalendarIdSet(Long orgId, String type, String status) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : Store.current().select("mpdm_calendar", Arrays.asList(
                new QFilter("createorg", "=", orgId), new QFilter("type", "=", type), new QFilter("status", "=", status)))) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The day type of the date in the calendar's dateentry (workdate, datetype; 3 and 4 are rest days), or null. */
    public static String getWorkDateType(Long orgId, String type, String status, Long calendarId, Date date) {
        DynamicObject day = day(calendarId, date);
        return day == null ? null : (String) day.get("datetype");
    }

    /** The first working day of the calendar from the date on (forward) or back to it, or null. */
    public static Date getFirstWorkDate(Long orgId, String type, String status, Long calendarId, Date date, boolean forward) {
        Date first = null;
        for (DynamicObject day : days(calendarId)) {
            Date workDate = (Date) day.get("workdate");
            boolean rest = "3".equals(day.get("datetype")) || "4".equals(day.get("datetype"));
            boolean side = forward ? !workDate.before(start(date)) : !workDate.after(start(date));
            if (!rest && side && (first == null || forward == workDate.before(first))) {
                first = workDate;
            }
        }
        return first;
    }

    /** The calendar's range: count 1 and data [{startdate, enddate}] of its record (count 0 and no data when there is none). */
    public static JSONObject getCalendarData(Long orgId, String type, String status, Long calendarId, Date start, Date end) {
        DynamicObject calendar = Store.current().load("mpdm_calendar", calendarId);
        JSONArray data = new JSONArray();
        if (calendar != null) {
            JSONObject range = new JSONObject();
            range.put("startdate", calendar.get("startdate"));
            range.put("enddate", calendar.get("enddate"));
            data.add(range);
        }
        JSONObject result = new JSONObject();
        result.put("count", data.size());
        result.put("data", data);
        return result;
    }

    private static DynamicObject day(Long calendarId, Date date) {
        for (DynamicObject day : days(calendarId)) {
            if (start(date).equals(start((Date) day.get("workdate")))) {
                return day;
            }
        }
        return null;
    }

    /** The calendar's days (dateentry); none when there is no such calendar. */
    private static DynamicObjectCollection days(Long calendarId) {
        DynamicObject calendar = Store.current().load("mpdm_calendar", calendarId);
        return calendar == null ? new DynamicObjectCollection() : calendar.getDynamicObjectCollection("dateentry");
    }

    /** The start of the date's day. */
    private static Date start(Date date) {
        return Date.from(date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
