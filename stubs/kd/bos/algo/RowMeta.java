// Stand-in for the host's column list of a data set.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
    private final String[] fieldNames;

    RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    /** The column's position, or -1. */
    public int getFieldIndex(String name) {
        return Arrays.asList(fieldNames).indexOf(name);
    }
}
