// Stand-in for another module's gantt cache helper: page-cache strings, and big objects by page, optionally scoped by data model type.
package kd.bd.mpdm.common.gantt.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;

public class GanttCacheUtils {
    public static String getCache(IPageCache pageCache, String key) {
        return pageCache.get(key);
    }

    public static Object getCacheBigObject(String pageId, String key) {
        return GanttBigObjectCache.get(pageId, key);
    }

    public static void cacheBigObject(String pageId, String key, Object value) {
        GanttBigObjectCache.put(pageId, key, value);
    }

    public static Object getCacheBigObjectWithDataModel(IPageCache pageCache, String dataModelType, String key) {
        return GanttBigObjectCache.get(pageCache.getPageId(), scoped(dataModelType, key));
    }

    public static void cacheBigObjectWithDataModel(IPageCache pageCache, String dataModelType, String key, Object value) {
        GanttBigObjectCache.put(pageCache.getPageId(), scoped(dataModelType, key), value);
    }

    /** The default data model (no type) shares the page's keys. */
    private static String scoped(String dataModelType, String key) {
        return StringUtils.isNotBlank(dataModelType) ? dataModelType + "_" + key : key;
    }
}
