// Stand-in for the host's cache of a list control's rows per page: the stand-in reads the store each time and caches none.
package kd.bos.list.query;

public class PageRowCacheUtils {
    public static void clearPageRowcache(String pageId, String listKey) {
    }
}
