// The stand-in host's data store: rows by entity id, in memory, read and written by the service helpers. Ids are
// numbers, except for records the host keys by text (such as permission items and entity objects).
package standin;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static Store current = new Store(new ArrayList<>());

    private final Map<String, Map<String, DynamicObject>> tables = new HashMap<>();
    private final List<String> transcript;
    private long nextId = 100001L;
    /** The records a copy is being made of, as entity#id. */
    private final Set<String> copying = new HashSet<>();
    /** Entry rows that SQL deleted, as entry#id: a save of a record loaded before puts them back no more (the host updates such a row, which is gone). */
    private final Set<String> deletedBySql = new HashSet<>();

    Store(List<String> transcript) {
        this.transcript = transcript;
    }

    /** The store of the host that runs now. */
    public static Store current() {
        return current;
    }

    static void use(Store store) {
        current = store;
    }

    /** Seeds a row given as JSON: nested objects are referred records, arrays of objects entry rows; unnamed fields keep their initial value. */
    void insert(String entity, JSONObject row) {
        put((DynamicObject) fromJson(entity, row));
    }

    /** The stored rows as they are now (copies), for a transaction to go back to. */
    public Map<String, Map<String, DynamicObject>> snapshot() {
        Map<String, Map<String, DynamicObject>> copy = new HashMap<>();
        tables.forEach((entity, rows) -> {
            Map<String, DynamicObject> table = new LinkedHashMap<>();
            rows.forEach((id, row) -> table.put(id, copy(row)));
            copy.put(entity, table);
        });
        return copy;
    }

    /** Goes back to a snapshot: a rolled-back transaction's writes are undone. */
    public void restore(Map<String, Map<String, DynamicObject>> snapshot) {
        tables.clear();
        tables.putAll(snapshot);
        deletedBySql.clear();
        transcript.add("rolled back");
    }

    /** A line for the transcript from a stand-in service, such as a cache or a lock. */
    public void note(String line) {
        transcript.add(line);
    }

    /** A new primary key, as the host's id generator gives. */
    public synchronized long newId() {
        return nextId++;
    }

    /** Saves new rows under a new id; an existing row takes the saved values over its own. */
    public DynamicObject save(DynamicObject obj) {
        if (obj.getPkValue() == null || "0".equals(obj.getPkValue().toString())) {
            obj.set("id", nextId++);
        }
        obj.values().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).stream().filter(row -> row.getLong("id") == 0L).forEach(row -> row.set("id", nextId++));
            }
        });
        DynamicObject stored = table(obj.getDataEntityType().getName()).get(obj.getPkValue().toString());
        if (stored == null) {
            put(copy(obj));
        } else {
            DynamicObject saved = copy(obj);
            dropDeleted(saved);
            saved.values().forEach(stored::set);
        }
        transcript.add("saved " + obj.getDataEntityType().getName() + "#" + obj.getPkValue());
        return obj;
    }

    /** Notes an entry row that SQL deleted from its stored record. */
    void deletedBySql(DynamicObject row) {
        deletedBySql.add(row.getDataEntityType().getName() + "#" + row.getPkValue());
    }

    private void dropDeleted(DynamicObject record) {
        record.values().values().stream().filter(v -> v instanceof DynamicObjectCollection).forEach(rows -> {
            ((DynamicObjectCollection) rows).removeIf(row -> deletedBySql.contains(row.getDataEntityType().getName() + "#" + row.getPkValue()));
            ((DynamicObjectCollection) rows).forEach(this::dropDeleted);
        });
    }

    /** A copy of the stored row, or null. */
    public DynamicObject load(String entity, Object id) {
        DynamicObject row = id == null ? null : table(entity).get(id.toString());
        return row == null ? null : copy(row);
    }

    /** Copies of the rows that meet every filter, in the order they were stored. */
    public List<DynamicObject> select(String entity, List<QFilter> filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            DynamicObject full = copy(row);
            if (filters.stream().allMatch(f -> f == null || f.test(full))) {
                rows.add(full);
            }
        }
        return rows;
    }

    /** Removes a stored row. */
    public void delete(String entity, Object id) {
        if (table(entity).remove(id.toString()) != null) {
            transcript.add("deleted " + entity + "#" + id);
        }
    }

    /** The stored rows, of any entity, that refer to the record in a field or an entry row. */
    public List<DynamicObject> referrers(String entity, Object id) {
        List<DynamicObject> rows = new ArrayList<>();
        for (String name : tables.keySet()) {
            for (DynamicObject row : select(name, new ArrayList<>())) {
                if (refers(row, entity, id)) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static boolean refers(DynamicObject row, String entity, Object id) {
        for (Object value : row.values().values()) {
            if (value instanceof DynamicObject && ((DynamicObject) value).getDataEntityType().getName().equals(entity)
                    && String.valueOf(id).equals(String.valueOf(((DynamicObject) value).getPkValue()))
                    || value instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) value).stream().anyMatch(r -> refers(r, entity, id))) {
                return true;
            }
        }
        return false;
    }

    private void put(DynamicObject row) {
        table(row.getDataEntityType().getName()).put(String.valueOf(row.getPkValue() == null ? 0L : row.getPkValue()), row);
    }

    private Map<String, DynamicObject> table(String entity) {
        // a form of another entity (pmts_task_subsection of pmts_task) reads and writes that entity's records
        return tables.computeIfAbsent(Meta.type(entity).getName(), k -> new LinkedHashMap<>());
    }

    /** A copy of a record as a new one: the record and its entry rows have no ids. */
    static DynamicObject copyOf(DynamicObject record) {
        DynamicObject copy = current.copy(record);
        copy.set("id", 0L);
        copy.getDataEntityState().setFromDatabase(false);
        copy.values().values().stream().filter(v -> v instanceof DynamicObjectCollection)
                .forEach(rows -> ((DynamicObjectCollection) rows).forEach(r -> r.set("id", 0L)));
        return copy;
    }

    /**
     * A deep copy; a referred record stored only by its id is looked up now. A record that refers back to one being
     * copied (tasks that are each other's predecessor and successor) gets that one's own values only.
     */
    private DynamicObject copy(DynamicObject source) {
        MainEntityType type = source.getDataEntityType();
        DynamicObject target = new DynamicObject(type);
        target.getDataEntityState().setFromDatabase(true);
        String key = type.getName() + "#" + source.getPkValue();
        if (source.getPkValue() != null && !copying.add(key)) {
            source.values().forEach((name, value) -> {
                if (!(value instanceof DynamicObject || value instanceof DynamicObjectCollection)) {
                    target.set(name, value);
                }
            });
            return target;
        }
        try {
            copyValues(source, target);
        } finally {
            copying.remove(key);
        }
        return target;
    }

    private void copyValues(DynamicObject source, DynamicObject target) {
        MainEntityType type = source.getDataEntityType();
        source.values().forEach((name, value) -> {
            Field field = type.fields().get(name);
            if (value instanceof DynamicObject) {
                value = copy((DynamicObject) value);
            } else if (value instanceof DynamicObjectCollection) {
                // a collection made without a type (new DynamicObjectCollection()) is stored with its field's row type
                MainEntityType rowType = ((DynamicObjectCollection) value).getDynamicObjectType();
                DynamicObjectCollection rows = new DynamicObjectCollection(rowType == null && field != null ? field.entryType() : rowType);
                ((DynamicObjectCollection) value).forEach(r -> rows.add(copy(r)));
                value = rows;
            } else if (value != null && field != null && field.refEntity() != null) {
                value = load(field.refEntity(), value);
            }
            target.set(name, value);
        });
    }

    /** JSON from a scenario or a test as the store holds it: whole numbers as Long, objects as records. */
    public static Object fromJson(String entity, Object json) {
        return fromJson(Meta.type(entity), json);
    }

    /** A record, a referred one or an entry row too, has its fields' initial values where the JSON leaves them out. */
    private static Object fromJson(MainEntityType type, Object json) {
        if (json instanceof JSONObject) {
            DynamicObject obj = new DynamicObject(type);
            type.fields().forEach((name, field) -> obj.set(name, field.initial()));
            ((JSONObject) json).forEach((name, value) -> {
                Field field = type.fields().get(name);
                Object converted = field != null && field.entryType() != null ? fromJson(field.entryType(), value)
                        : fromJson(field != null && field.refEntity() != null ? Meta.type(field.refEntity()) : Meta.type(name), value);
                obj.set(name, field != null && !(converted instanceof DynamicObject) && field.refEntity() == null
                        ? field.convert(converted, null) : converted);
            });
            return obj;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            if (array.isEmpty() || array.get(0) instanceof JSONObject) {
                DynamicObjectCollection rows = new DynamicObjectCollection(type);
                array.forEach(row -> rows.add((DynamicObject) fromJson(type, row)));
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = rows.get(i);
                    row.set("seq", i + 1);
                }
                return rows;
            }
            List<Object> values = new ArrayList<>();
            array.forEach(v -> values.add(fromJson(type, v)));
            return values;
        }
        if (json instanceof Integer || json instanceof Long || json instanceof BigInteger) {
            return ((Number) json).longValue();
        }
        return json instanceof Number ? new BigDecimal(json.toString()) : json;
    }
}
