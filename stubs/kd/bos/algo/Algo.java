// Stand-in for the host's in-memory data set engine: builds data sets from rows.
package kd.bos.algo;

public class Algo {
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
