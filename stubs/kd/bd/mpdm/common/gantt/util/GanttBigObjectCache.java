// Stand-in for another module's cache of a gantt page's big objects (built rows, bars, filters), by page id and key.
package kd.bd.mpdm.common.gantt.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GanttBigObjectCache {
    private static final Map<String, Map<String, Object>> PAGES = new ConcurrentHashMap<>();

    public static Object get(String pageId, String key) {
        Map<String, Object> page = PAGES.get(pageId);
        return page == null ? null : page.get(key);
    }

    public static void put(String pageId, String key, Object value) {
        Map<String, Object> page = PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
        if (value == null) {
            page.remove(key);
        } else {
            page.put(key, value);
        }
    }
}
