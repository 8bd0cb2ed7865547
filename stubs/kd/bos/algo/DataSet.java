// Stand-in for the host's data set: rows in memory, read once; copy() gives a fresh one over the rows not read yet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import standin.Expr;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** A data set of the given columns. */
    public DataSet(String[] fieldNames, List<Object[]> rows) {
        this(new RowMeta(fieldNames), rows);
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return new Row(meta, rows.get(cursor++));
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows.subList(cursor, rows.size())));
    }

    /** The rows for which the expression holds, e.g. "qty > 0 and org != null". */
    public DataSet filter(String expression) {
        Expr expr = Expr.parse(expression);
        List<Object[]> kept = new ArrayList<>();
        for (Row row : this) {
            if (Boolean.TRUE.equals(expr.eval(row::get))) {
                kept.add(row.values());
            }
        }
        return new DataSet(meta, kept);
    }

    /** Every row with one more column, the expression's value. */
    public DataSet addField(String expression, String alias) {
        Expr expr = Expr.parse(expression);
        String[] names = Arrays.copyOf(meta.getFieldNames(), meta.getFieldNames().length + 1);
        names[names.length - 1] = alias;
        List<Object[]> out = new ArrayList<>();
        for (Row row : this) {
            Object[] values = Arrays.copyOf(row.values(), names.length);
            values[names.length - 1] = expr.eval(row::get);
            out.add(values);
        }
        return new DataSet(new RowMeta(names), out);
    }

    /** The rows with the listed columns, each a name or "expression as alias" (commas inside parentheses belong to the expression). */
    public DataSet select(String fields) {
        List<String> names = new ArrayList<>();
        List<Expr> exprs = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                String field = fields.substring(start, i).trim();
                String[] parts = field.split("(?i)\\s+as\\s+(?=\\w+$)");
                exprs.add(Expr.parse(parts[0]));
                names.add(parts.length > 1 ? parts[1] : parts[0]);
                start = i + 1;
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Row row : this) {
            out.add(exprs.stream().map(e -> e.eval(row::get)).toArray());
        }
        return new DataSet(names.toArray(new String[0]), out);
    }

    /** One data set per filter expression, in order; with includeOther a last one of the rows that met none. */
    public DataSet[] splitByFilter(String[] expressions, boolean includeOther) {
        List<DataSet> parts = new ArrayList<>();
        List<Object[]> other = new ArrayList<>(rows.subList(cursor, rows.size()));
        for (String expression : expressions) {
            DataSet part = copy().filter(expression);
            other.removeAll(part.rows);
            parts.add(part);
        }
        if (includeOther) {
            parts.add(new DataSet(meta, other));
        }
        close();
        return parts.toArray(new DataSet[0]);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, true);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
