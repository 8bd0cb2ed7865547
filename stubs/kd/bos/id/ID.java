// Stand-in for the host's id generator, on the stand-in store's ids.
package kd.bos.id;

import standin.Store;

public class ID {
    public static long genLongId() {
        return Store.current().newId();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }
}
