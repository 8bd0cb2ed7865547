// Stand-in for the host's data set builder: rows appended in order.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(values.clone());
        return this;
    }

    public DataSet build() {
        return new DataSet(meta, rows);
    }
}
