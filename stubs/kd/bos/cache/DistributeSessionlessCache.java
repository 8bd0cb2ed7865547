// Stand-in for the host's distributed cache region: nothing in the project puts values; removals show in the transcript.
package kd.bos.cache;

import standin.Store;

public class DistributeSessionlessCache {
    private final String region;

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public void remove(String key) {
        Store.current().note("cache " + region + ": removed " + key);
    }
}
