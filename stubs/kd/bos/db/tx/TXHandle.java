// Stand-in for the host's handle of a transaction, run inline: closed after a rollback mark, the store goes back to
// where it was when the transaction began.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class TXHandle implements AutoCloseable {
    private boolean rollback;
    private final Map<String, Map<String, DynamicObject>> begin = Store.current().snapshot();

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.current().restore(begin);
        }
    }
}
