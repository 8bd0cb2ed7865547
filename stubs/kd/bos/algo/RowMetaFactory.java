// Stand-in for the host's factory of data set column lists.
package kd.bos.algo;

public class RowMetaFactory {
    public static RowMeta createRowMeta(String[] fieldNames, DataType[] dataTypes) {
        return new RowMeta(fieldNames);
    }
}
