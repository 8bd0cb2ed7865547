// Stand-in for the host's state of a data object: which of its properties count as changed by the user.
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState {
    private final BitSet bizChanged = new BitSet();
    private boolean fromDatabase;

    /** Whether the object was read from the store, not made new. */
    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.get(ordinal);
    }
}
