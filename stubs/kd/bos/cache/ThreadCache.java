// Stand-in for the host's thread cache: values by key for the current thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    /** The thread's value under the key; the supplier makes it the first time. */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> supplier) {
        return (T) VALUES.get().computeIfAbsent(key, k -> supplier.get());
    }
}
