// Stand-in for the host's page cache: string values by key for one page id, shared by every thread of the host.
package kd.bos.mvc.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();

    private final String pageId;
    private final Map<String, String> cache;

    public PageCache(String pageId) {
        this.pageId = pageId;
        this.cache = PAGES.computeIfAbsent(pageId, k -> new ConcurrentHashMap<>());
    }

    @Override
    public String get(String key) {
        return cache.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            cache.remove(key);
        } else {
            cache.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        cache.remove(key);
    }

    @Override
    public void put(Map<String, String> values) {
        cache.putAll(values);
    }

    @Override
    public Map<String, String> getAll() {
        return new HashMap<>(cache);
    }

    @Override
    public String getPageId() {
        return pageId;
    }
}
