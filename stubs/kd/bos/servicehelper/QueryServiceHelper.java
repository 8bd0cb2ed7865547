// Stand-in for the host's query service: flat rows of the selected fields ("a.b alias"), on the stand-in store.
// A field or condition on an entry ("entry.qty") gives one row per entry row, as the host's query does.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.UnaryOperator;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    /** The rows sorted by orderBy ("field [asc|desc], …", by the selected names). */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType rowType = new MainEntityType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Object[] values : rows(entityName, selectFields, filters, orderBy)) {
            DynamicObject out = new DynamicObject(rowType);
            String[] names = aliases(selectFields);
            for (int i = 0; i < names.length; i++) {
                out.set(names[i], values[i]);
            }
            result.add(out);
        }
        return result;
    }

    /** The first top rows by orderBy. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBy);
        while (rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    /** The first row of query, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The primary keys of the records that meet the filters, at most top of them (-1: all). */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> keys = new ArrayList<>();
        for (Object[] values : rows(entityName, "id", filters, orderBys)) {
            if (top < 0 || keys.size() < top) {
                keys.add(values[0]);
            }
        }
        return keys;
    }

    /** Whether the record is stored. */
    public static boolean exists(String entityName, Object pk) {
        return Store.current().load(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.current().select(entityName, Arrays.asList(filters)).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(aliases(selectFields), rows(entityName, selectFields, filters, orderBys));
    }

    private static String[] aliases(String selectFields) {
        return Arrays.stream(selectFields.split(",")).map(f -> {
            String[] parts = f.trim().split("\\s+");
            return parts[parts.length - 1];
        }).toArray(String[]::new);
    }

    /** The rows of the stored records taken in orderBy's order ("field [asc|desc], …", a field or a selected name). */
    private static List<Object[]> rows(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<QFilter> conditions = filters == null ? Collections.emptyList() : Arrays.asList(filters);
        List<String> paths = new ArrayList<>();
        String[] fields = Arrays.stream(selectFields.split(",")).map(f -> f.trim().split("\\s+")[0]).toArray(String[]::new);
        paths.addAll(Arrays.asList(fields));
        conditions.stream().filter(f -> f != null).forEach(f -> paths.addAll(f.properties()));
        List<Object[]> result = new ArrayList<>();
        List<DynamicObject> records = Store.current().select(entityName, Collections.emptyList());
        String[] names = aliases(selectFields);
        sort(records, orderBy, name -> {
            int index = Arrays.asList(names).indexOf(name);
            return index < 0 ? name : fields[index];
        });
        for (DynamicObject stored : records) {
            for (DynamicObject row : expand(stored, paths)) {
                if (conditions.stream().allMatch(f -> f == null || f.test(row))) {
                    Object[] values = new Object[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        Object value = row.get(fields[i]);
                        values[i] = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                    }
                    result.add(values);
                }
            }
        }
        return result;
    }

    /** Sorts the records by orderBy ("field [asc|desc], …"), each named field read at the path that path gives for it. */
    static void sort(List<DynamicObject> records, String orderBy, UnaryOperator<String> path) {
        String[] keys = orderBy == null || orderBy.isBlank() ? new String[0] : orderBy.split(",");
        for (int k = keys.length - 1; k >= 0; k--) {
            String[] key = keys[k].trim().split("\\s+");
            String field = path.apply(key[0]);
            Comparator<DynamicObject> order = Comparator.comparing(r -> (Comparable) r.get(field), Comparator.nullsFirst(Comparator.naturalOrder()));
            records.sort(key.length > 1 && "desc".equalsIgnoreCase(key[1]) ? order.reversed() : order);
        }
    }

    /** The row once per row of each entry that a path names, the entry standing for that one row; an empty entry gives one row. */
    private static List<DynamicObject> expand(DynamicObject row, List<String> paths) {
        for (String name : row.values().keySet()) {
            Object value = row.get(name);
            List<String> inner = new ArrayList<>();
            paths.stream().filter(p -> p.startsWith(name + ".")).forEach(p -> inner.add(p.substring(name.length() + 1)));
            if (!(value instanceof DynamicObjectCollection) || inner.isEmpty()) {
                continue;
            }
            List<DynamicObject> out = new ArrayList<>();
            List<DynamicObject> entryRows = new ArrayList<>((DynamicObjectCollection) value);
            if (entryRows.isEmpty()) {
                entryRows.add(new DynamicObject(((DynamicObjectCollection) value).getDynamicObjectType()));
            }
            for (DynamicObject entryRow : entryRows) {
                for (DynamicObject one : expand(entryRow, inner)) {
                    DynamicObject view = new DynamicObject(row.getDataEntityType());
                    row.values().forEach(view::set);
                    view.set(name, one);
                    out.addAll(expand(view, paths));
                }
            }
            return out;
        }
        return Collections.singletonList(row);
    }
}
