// Stand-in for the host's distributed lock: locks are held in memory, by key.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key, String description) {
        return new DLock(key);
    }

    /** Takes the lock unless another holder has it. */
    public boolean tryLock() {
        return HELD.add(key);
    }

    /** Takes the lock; the stand-in runs one request at a time, so no other holder waits for it. */
    public void lock() {
        HELD.add(key);
    }

    public void unlock() {
        HELD.remove(key);
    }
}
