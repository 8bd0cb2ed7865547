// Stand-in for the host's id generator, on the stand-in store's ids.
package kd.bos.id;

import standin.Store;

public class ID {
    public static long genLongId() {
        return Store.current().newId();
    }
}
