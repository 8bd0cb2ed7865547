// Stand-in for the host's page cache: string values by key for one open page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void put(Map<String, String> values);

    Map<String, String> getAll();

    String getPageId();
}
