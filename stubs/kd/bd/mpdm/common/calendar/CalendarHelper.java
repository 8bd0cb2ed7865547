// Stand-in for another module's calendar helper: reads mpdm_calendar rows from the store.
package kd.bd.mpdm.common.calendar;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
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
}
