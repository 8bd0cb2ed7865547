// The stand-in host's data model of an open form: the record, its entries, its changes, and the field-changed events.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public final class DataModel extends AbstractFormDataModel implements IBillModel {
    private static final Field ID = Field.of("id", "number");

    private final FormView view;
    private final DynamicObject data;
    private final List<String> changes = new ArrayList<>();
    /** The header field of each change (null for an entry row's): a plug-in may say it is no user change. */
    private final List<String> changedFields = new ArrayList<>();
    /** The focused row of each entry, by entry key. */
    final Map<String, Integer> currentRows = new HashMap<>();
    private boolean init;

    DataModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        return entry == null ? data.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
    }

    /** An entry field (also as entry.field, and the row's id as entry.id) on the given row; a header field ignores the row. */
    @Override
    public Object getValue(String name, int rowIndex) {
        int dot = name.indexOf('.');
        Field head = dot > 0 ? getDataEntityType().findField(name.substring(0, dot)) : null;
        String entry = head != null && head.entryType() != null ? head.getName() : entryOf(name);
        if (entry == null) {
            return data.get(name);
        }
        name = name.startsWith(entry + ".") ? name.substring(entry.length() + 1) : name;
        DynamicObjectCollection rows = getEntryEntity(entry);
        Object value = rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex).get(name) : null;
        // a base-data field's id (name_id) reads 0 when the field is empty
        return value == null && name.endsWith("_id") ? (Object) 0L : value;
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        if (entry != null) {
            setValue(name, value, getEntryCurrentRowIndex(entry));
            return;
        }
        Field field = getDataEntityType().fields().get(name);
        if (field == null) {
            throw new IllegalArgumentException(view.formId() + " has no field " + name);
        }
        set(data, field, name, value, -1);
    }

    /** An entry field (also as entry.field, and the row's id as entry.id) on the given row; a header field ignores the row. */
    @Override
    public void setValue(String name, Object value, int rowIndex) {
        int dot = name.indexOf('.');
        String entry = dot > 0 ? name.substring(0, dot) : entryOf(name);
        String key = dot > 0 ? name.substring(dot + 1) : name;
        if (entry == null) {
            setValue(name, value);
            return;
        }
        MainEntityType rowType = getDataEntityType().findField(entry).entryType();
        boolean byId = !"id".equals(key) && !rowType.fields().containsKey(key);
        Field field = "id".equals(key) ? ID : rowType.fields().get(byId ? key.substring(0, key.length() - 3) : key);
        DynamicObject row = getEntryRowEntity(entry, rowIndex);
        if (row == null) {
            throw new IllegalArgumentException(view.formId() + " has no row " + rowIndex + " of " + entry);
        }
        row.values().remove(field.getName() + "_id");
        if (byId && value != null && Long.parseLong(value.toString()) != 0L && field.convert(value, view.host.store()) == null) {
            // an id that no stored record has: the field reads empty and its id stays, as the host keeps it
            set(row, field, entry + "[" + rowIndex + "]." + field.getName(), null, rowIndex);
            row.values().put(key, Long.valueOf(value.toString()));
            view.host.say("value " + entry + "[" + rowIndex + "]." + key + " = " + value);
            return;
        }
        set(row, field, entry + "[" + rowIndex + "]." + field.getName(), value, rowIndex);
    }

    private void set(DynamicObject target, Field field, String shown, Object value, int rowIndex) {
        Object old = target.get(field.getName());
        Object converted = field.convert(value, view.host.store());
        if (Objects.equals(Host.show(old), Host.show(converted))) {
            return;
        }
        if (!init) {
            for (AbstractFormPlugin plugin : view.plugins) {
                plugin.beforePropertyChanged(new PropertyChangedArgs(field, new ChangeData(Math.max(rowIndex, 0), target, old, converted)));
            }
        }
        target.set(field.getName(), converted);
        view.host.say("value " + shown + " = " + Host.show(converted));
        if (init) {
            return;
        }
        changes.add(shown + ": " + Host.show(old) + " -> " + Host.show(converted));
        changedFields.add(target == data ? field.getName() : null);
        if (target == data) {
            data.getDataEntityState().setBizChanged(getProperty(field.getName()).getOrdinal(), true);
        }
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.propertyChanged(new PropertyChangedArgs(field, new ChangeData(Math.max(rowIndex, 0), target, old, converted)));
        }
    }

    /** The entry that declares a field at any depth (or the base-data field of name_id), or null for a header field. */
    String entryOf(String name) {
        String entry = getDataEntityType().entryOf(name);
        if (entry != null || getDataEntityType().fields().containsKey(name) || !name.endsWith("_id")) {
            return entry;
        }
        return getDataEntityType().entryOf(name.substring(0, name.length() - 3));
    }

    /** The rows of an entry; a sub-entry's rows are those of its parent entry's focused row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = entryOf(entryKey);
        if (parent == null) {
            return (DynamicObjectCollection) data.get(entryKey);
        }
        DynamicObject row = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return row == null ? new DynamicObjectCollection(getDataEntityType().findField(entryKey).entryType())
                : row.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject[] getEntryEntity(String entryKey, int start, int end) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows.subList(start, Math.min(end, rows.size())).toArray(new DynamicObject[0]);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public DynamicProperty getProperty(String name) {
        return getDataEntityType().getProperty(name);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        // the host keeps seq as a row's place; the new row has the focus
        treeRow(getEntryEntity(entryKey).addNew()).set("seq", getEntryRowCount(entryKey));
        view.host.say("new row " + entryKey + "[" + (getEntryRowCount(entryKey) - 1) + "]");
        currentRows.put(entryKey, getEntryRowCount(entryKey) - 1);
        return getEntryRowCount(entryKey) - 1;
    }

    /** Inserts count new rows after row index (at the end when past it); the host keeps seq as a row's place. */
    @Override
    public int[] appendEntryRow(String entryKey, int index, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.min(index + 1, rows.size());
        boolean appended = at == rows.size();
        int[] added = new int[count];
        RowDataEntity[] entities = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            rows.add(at + i, treeRow(new DynamicObjectCollection(rows.getDynamicObjectType()).addNew()));
            added[i] = at + i;
            entities[i] = new RowDataEntity(added[i], rows.get(at + i));
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        view.host.say("new rows " + entryKey + Arrays.toString(added));
        // the last new row has the focus; the plug-ins hear of the new rows
        currentRows.put(entryKey, added[count - 1]);
        EntryProp entry = new EntryProp();
        entry.setName(entryKey);
        AfterAddRowEventArgs event = new AfterAddRowEventArgs(entry, appended ? -1 : at, entities);
        view.plugins.forEach(p -> p.afterAddRow(event));
        return added;
    }

    /** Inserts a new row at the index; its index. */
    @Override
    public int insertEntryRow(String entryKey, int index) {
        return appendEntryRow(entryKey, index - 1, 1)[0];
    }

    /** A new row of a tree entry (one whose rows have a pid) has its id at once, as rows refer to their parent by it; a root's pid is 0. */
    private DynamicObject treeRow(DynamicObject row) {
        if (row.getDataEntityType().fields().containsKey("pid")) {
            row.set("id", view.host.store().newId());
            row.set("pid", 0L);
        }
        return row;
    }

    /** Inserts child rows of a tree entry's row after its last descendant; they refer to it by pid. */
    @Override
    public int[] batchInsertEntryRow(String entryKey, int parentRowIndex, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        Set<Object> family = new HashSet<>();
        family.add(rows.get(parentRowIndex).getPkValue());
        int last = parentRowIndex;
        while (last + 1 < rows.size() && family.contains(rows.get(last + 1).get("pid"))) {
            family.add(rows.get(++last).getPkValue());
        }
        int[] added = appendEntryRow(entryKey, last, count);
        for (int row : added) {
            rows.get(row).set("pid", rows.get(parentRowIndex).getPkValue());
        }
        return added;
    }

    @Override
    public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
        String parent = entryOf(entryOf(name));
        int focused = getEntryCurrentRowIndex(parent);
        currentRows.put(parent, parentRowIndex);
        setValue(name, value, rowIndex);
        currentRows.put(parent, focused);
    }

    @Override
    public Object getValue(String name, int rowIndex, int parentRowIndex) {
        String parent = entryOf(entryOf(name));
        int focused = getEntryCurrentRowIndex(parent);
        currentRows.put(parent, parentRowIndex);
        Object value = getValue(name, rowIndex);
        currentRows.put(parent, focused);
        return value;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        view.host.say("clear " + entryKey);
    }

    /** Deletes the rows, numbers the rest again and clears the grid's selection; nothing when beforeDeleteRow cancels. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entryRows = getEntryEntity(entryKey);
        int[] sorted = Arrays.stream(rows).filter(r -> r >= 0 && r < entryRows.size()).distinct().sorted().toArray();
        EntryProp entry = new EntryProp();
        entry.setName(entryKey);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entry, sorted);
        view.plugins.forEach(p -> p.beforeDeleteRow(before));
        if (before.isCancel()) {
            view.host.say("delete rows " + entryKey + " " + Arrays.toString(sorted) + " cancelled");
            return;
        }
        for (int i = sorted.length - 1; i >= 0; i--) {
            entryRows.remove(sorted[i]);
        }
        for (int i = 0; i < entryRows.size(); i++) {
            entryRows.get(i).set("seq", i + 1);
        }
        view.host.say("rows deleted " + entryKey + " " + Arrays.toString(sorted));
        if (view.getControl(entryKey) instanceof EntryGrid) {
            ((EntryGrid) view.getControl(entryKey)).selectRows();
        }
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entry);
        view.plugins.forEach(p -> p.afterDeleteRow(after));
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    /** The model holds the rows themselves: nothing to refresh. */
    @Override
    public void updateCache() {
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        for (Map<String, Object> values : setter.rows()) {
            int row = createNewEntryRow(entryKey);
            values.forEach((name, value) -> setValue(name, value, row));
        }
    }

    @Override
    public void setItemValueByID(String name, Object id) {
        setValue(name, id);
    }

    @Override
    public void setItemValueByID(String name, Object id, int rowIndex) {
        setValue(name, id, rowIndex);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return data.getDataEntityType();
    }

    @Override
    public boolean getDataChanged() {
        return !userChanges().isEmpty();
    }

    @Override
    public String getChangeDesc() {
        return String.join("; ", userChanges());
    }

    /** The changes that still count as the user's. */
    private List<String> userChanges() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < changes.size(); i++) {
            String name = changedFields.get(i);
            if (name == null || data.getDataEntityState().isBizChanged(getProperty(name).getOrdinal())) {
                shown.add(changes.get(i));
            }
        }
        return shown;
    }

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    @Override
    public void setDataChanged(boolean changed) {
        if (!changed) {
            changes.clear();
            changedFields.clear();
        }
    }

    /** Takes the stored record's values, as a refresh shows them. */
    void reload(DynamicObject stored) {
        data.values().clear();
        data.values().putAll(stored.values());
        changes.clear();
        changedFields.clear();
    }

    @Override
    public void push(DynamicObject dataEntity) {
        dataEntity.values().forEach((name, value) -> {
            if (!"id".equals(name)) {
                data.set(name, value);
                view.host.say("value " + name + " = " + Host.show(value));
            }
        });
    }

    void saved() {
        changes.clear();
        changedFields.clear();
    }
}
