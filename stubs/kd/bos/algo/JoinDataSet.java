// Stand-in for the host's join of two data sets: keys, the columns kept from each side, then finish.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final boolean keepUnmatched;
    private String leftKey;
    private String rightKey;
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, boolean keepUnmatched) {
        this.left = left;
        this.right = right;
        this.keepUnmatched = keepUnmatched;
    }

    public JoinDataSet on(String leftField, String rightField) {
        leftKey = leftField;
        rightKey = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /** One row per matching pair; a left row with no match is kept with empty right columns in a left join. */
    public DataSet finish() {
        String[] names = new String[leftFields.length + rightFields.length];
        System.arraycopy(leftFields, 0, names, 0, leftFields.length);
        System.arraycopy(rightFields, 0, names, leftFields.length, rightFields.length);
        List<Row> rights = new ArrayList<>();
        right.forEach(rights::add);
        List<Object[]> rows = new ArrayList<>();
        for (Row l : left) {
            boolean matched = false;
            for (Row r : rights) {
                if (l.get(leftKey) != null && Objects.equals(String.valueOf(l.get(leftKey)), String.valueOf(r.get(rightKey)))) {
                    rows.add(join(l, r));
                    matched = true;
                }
            }
            if (!matched && keepUnmatched) {
                rows.add(join(l, null));
            }
        }
        return new DataSet(new RowMeta(names), rows);
    }

    private Object[] join(Row l, Row r) {
        Object[] values = new Object[leftFields.length + rightFields.length];
        for (int i = 0; i < leftFields.length; i++) {
            values[i] = l.get(leftFields[i]);
        }
        for (int i = 0; r != null && i < rightFields.length; i++) {
            values[leftFields.length + i] = r.get(rightFields[i]);
        }
        return values;
    }
}
