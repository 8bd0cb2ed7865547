// The stand-in host's tables of the entities: SQL that names a table the forms' metadata maps (an entity's or an entry's
// alias) reads and writes the store's records. The table's rows are put in an H2 table of that name, the statement runs on
// it unchanged, and the rows it deleted, inserted (into an entry) or changed go back to the records.
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public final class Tables {
    private static final Pattern TABLE = Pattern.compile("(?i)\\b(?:from|update|into|join)\\s+(\\w+)");
    /** The row id column and the parent's id column of an entity's table, an entry's and a sub-entry's. */
    private static final String[][] KEYS = {{"fid", null}, {"fentryid", "fid"}, {"fdetailid", "fentryid"}};

    /** A statement on the database. */
    public interface Work<T> {
        T run() throws SQLException;
    }

    private final String table;
    private final String entity;
    /** The entries from the record down to the table's rows; none for the entity's own table. */
    private final List<String> path;
    /** The fields by their columns (the row id, its parent's id and seq aside). */
    private final Map<String, Field> columns = new LinkedHashMap<>();
    /** The rows by id, each with its parent (null for a record) and its record; the parents of an entry's rows by id. */
    private final Map<String, DynamicObject[]> rows = new LinkedHashMap<>();
    private final Map<String, DynamicObject[]> parents = new LinkedHashMap<>();
    private Map<String, List<Object>> before;

    private Tables(String table, String entity, List<String> path, MainEntityType type) {
        this.table = table;
        this.entity = entity;
        this.path = path;
        JSONObject named = (JSONObject) type.settings().get("tableColumns");
        type.fields().forEach((name, field) -> {
            if (!"id".equals(name) && !"seq".equals(name) && field.entryType() == null) {
                columns.put(named != null && named.containsKey(name) ? named.getString(name).toLowerCase()
                        : "f" + name + ("basedata".equals(field.type()) ? "id" : ""), field);
            }
        });
    }

    /** Runs a statement; the tables it names that the metadata maps hold the store's rows, and what it did goes back to them. */
    public static synchronized <T> T run(Connection connection, String sql, Work<T> work) throws SQLException {
        List<Tables> tables = new ArrayList<>();
        Set<String> names = new LinkedHashSet<>();
        for (Matcher m = TABLE.matcher(sql); m.find(); ) {
            names.add(m.group(1).toLowerCase());
        }
        for (String name : names) {
            Meta meta = Meta.ofTable(name);
            Tables mapped = meta == null ? null : find(name, meta.entityType.getName(), new ArrayList<>(), meta.entityType);
            if (mapped != null) {
                mapped.fill(connection);
                tables.add(mapped);
            }
        }
        T result = work.run();
        for (Tables mapped : tables) {
            mapped.writeBack(connection);
        }
        return result;
    }

    /** The entity's or entry's table of that name, found down the entries. */
    private static Tables find(String table, String entity, List<String> path, MainEntityType type) {
        if (table.equalsIgnoreCase(type.getAlias())) {
            return new Tables(table, entity, path, type);
        }
        for (Field field : type.fields().values()) {
            if (field.entryType() != null && !field.isMulti() && path.size() < KEYS.length - 1) {
                List<String> down = new ArrayList<>(path);
                down.add(field.getName());
                Tables found = find(table, entity, down, field.entryType());
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String[] keys() {
        return KEYS[path.size()];
    }

    /** The H2 table anew, with a row for each of the store's rows. */
    private void fill(Connection connection) throws SQLException {
        for (DynamicObject record : Store.current().select(entity, new ArrayList<>())) {
            collect(record, record, 0);
        }
        StringBuilder create = new StringBuilder("create table " + table + " (" + keys()[0] + " bigint");
        create.append(path.isEmpty() ? "" : ", " + keys()[1] + " bigint, fseq int");
        columns.forEach((column, field) -> create.append(", ").append(column).append(' ').append(sqlType(field)));
        try (Statement st = connection.createStatement()) {
            st.execute("drop table if exists " + table);
            st.execute(create + ")");
        }
        List<String> names = names();
        try (PreparedStatement insert = connection.prepareStatement("insert into " + table + " (" + String.join(", ", names) + ") values ("
                + String.join(", ", names.stream().map(n -> "?").toArray(String[]::new)) + ")")) {
            for (DynamicObject[] row : rows.values()) {
                List<Object> values = new ArrayList<>();
                values.add(row[0].getPkValue());
                if (!path.isEmpty()) {
                    values.add(row[1].getPkValue());
                    values.add(row[0].get("seq"));
                }
                columns.values().forEach(field -> values.add(sqlValue(row[0].get(field.getName()))));
                for (int i = 0; i < values.size(); i++) {
                    insert.setObject(i + 1, values.get(i));
                }
                insert.addBatch();
            }
            insert.executeBatch();
        }
        before = read(connection);
    }

    /** The table's rows under a record or an entry row, each with its parent and its record. */
    private void collect(DynamicObject parent, DynamicObject record, int depth) {
        if (path.isEmpty()) {
            rows.put(String.valueOf(record.getPkValue()), new DynamicObject[] {record, null, record});
            return;
        }
        if (depth + 1 == path.size()) {
            parents.put(String.valueOf(parent.getPkValue()), new DynamicObject[] {parent, record});
        }
        for (DynamicObject row : parent.getDynamicObjectCollection(path.get(depth))) {
            if (depth + 1 == path.size()) {
                rows.put(String.valueOf(row.getPkValue()), new DynamicObject[] {row, parent, record});
            } else {
                collect(row, record, depth + 1);
            }
        }
    }

    private List<String> names() {
        List<String> names = new ArrayList<>(List.of(keys()[0]));
        if (!path.isEmpty()) {
            names.add(keys()[1]);
            names.add("fseq");
        }
        names.addAll(columns.keySet());
        return names;
    }

    /** The table's rows by id: each row's values in the order of names(). */
    private Map<String, List<Object>> read(Connection connection) throws SQLException {
        Map<String, List<Object>> read = new LinkedHashMap<>();
        List<String> names = names();
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("select " + String.join(", ", names) + " from " + table)) {
            while (rs.next()) {
                List<Object> values = new ArrayList<>();
                for (String name : names) {
                    values.add(rs.getObject(name));
                }
                read.put(String.valueOf(values.get(0)), values);
            }
        }
        return read;
    }

    /** The rows the statement deleted leave their records, those it inserted join them, those it changed take the new values. */
    private void writeBack(Connection connection) throws SQLException {
        Map<String, List<Object>> after = read(connection);
        Store store = Store.current();
        Set<DynamicObject> changed = new LinkedHashSet<>();
        for (Map.Entry<String, DynamicObject[]> row : rows.entrySet()) {
            if (!after.containsKey(row.getKey())) {
                if (path.isEmpty()) {
                    store.delete(entity, row.getValue()[0].getPkValue());
                } else {
                    row.getValue()[1].getDynamicObjectCollection(path.get(path.size() - 1)).remove(row.getValue()[0]);
                    store.deletedBySql(row.getValue()[0]);
                    changed.add(row.getValue()[2]);
                }
            }
        }
        int first = path.isEmpty() ? 1 : 3;
        for (List<Object> values : after.values()) {
            String id = String.valueOf(values.get(0));
            DynamicObject[] row = rows.get(id);
            if (row == null) {
                // a row inserted under an entry row or record the store holds (no caller inserts records into an entity's table)
                DynamicObject[] parent = path.isEmpty() ? null : parents.get(String.valueOf(values.get(1)));
                if (parent == null) {
                    continue;
                }
                DynamicObject added = parent[0].getDynamicObjectCollection(path.get(path.size() - 1)).addNew();
                added.set("id", values.get(0));
                if (values.get(2) != null) {
                    added.set("seq", ((Number) values.get(2)).intValue());
                }
                row = new DynamicObject[] {added, parent[0], parent[1]};
            } else if (values.equals(before.get(id))) {
                continue;
            }
            List<Field> fields = new ArrayList<>(columns.values());
            for (int i = first; i < values.size(); i++) {
                List<Object> old = before.get(id);
                if (old == null || !Objects.equals(old.get(i), values.get(i))) {
                    Object value = values.get(i) instanceof Timestamp ? new Date(((Timestamp) values.get(i)).getTime()) : values.get(i);
                    row[0].set(fields.get(i - first).getName(), fields.get(i - first).convert(value, store));
                }
            }
            changed.add(row[2]);
        }
        changed.forEach(store::save);
    }

    private static String sqlType(Field field) {
        switch (field.type()) {
            case "basedata":
            case "number":
            case "long":
            case "integer":
                return "bigint";
            case "decimal":
                return "decimal(28, 10)";
            case "date":
                return "timestamp";
            case "boolean":
                return "boolean";
            default:
                return "varchar";
        }
    }

    private static Object sqlValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value instanceof Date ? new Timestamp(((Date) value).getTime()) : value;
    }
}
