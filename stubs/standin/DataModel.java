// The stand-in host's data model of an open form: the record, its entries, its changes, and the field-changed events.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public final class DataModel extends AbstractFormDataModel {
    private final FormView view;
    private final DynamicObject data;
    private final List<String> changes = new ArrayList<>();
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

    @Override
    public Object getValue(String name, int rowIndex) {
        String entry = entryOf(name);
        if (entry == null) {
            return data.get(name);
        }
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

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        String entry = entryOf(name);
        if (entry == null) {
            setValue(name, value);
            return;
        }
        boolean byId = !getDataEntityType().fields().get(entry).entryType().fields().containsKey(name);
        Field field = getDataEntityType().fields().get(entry).entryType().fields().get(byId ? name.substring(0, name.length() - 3) : name);
        DynamicObject row = getEntryRowEntity(entry, rowIndex);
        row.values().remove(field.getName() + "_id");
        if (byId && value != null && Long.parseLong(value.toString()) != 0L && field.convert(value, view.host.store()) == null) {
            // an id that no stored record has: the field reads empty and its id stays, as the host keeps it
            set(row, field, entry + "[" + rowIndex + "]." + field.getName(), null, rowIndex);
            row.set(name, Long.valueOf(value.toString()));
            view.host.say("value " + entry + "[" + rowIndex + "]." + name + " = " + value);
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
        target.set(field.getName(), converted);
        view.host.say("value " + shown + " = " + Host.show(converted));
        if (init) {
            return;
        }
        changes.add(shown + ": " + Host.show(old) + " -> " + Host.show(converted));
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.propertyChanged(new PropertyChangedArgs(field, new ChangeData(Math.max(rowIndex, 0), old, converted)));
        }
    }

    /** The entry that declares a field (or the base-data field of name_id), or null for a header field. */
    String entryOf(String name) {
        if (getDataEntityType().fields().containsKey(name)) {
            return null;
        }
        String bare = name.endsWith("_id") ? name.substring(0, name.length() - 3) : name;
        for (Field field : getDataEntityType().fields().values()) {
            if (field.entryType() != null && (field.entryType().fields().containsKey(name) || field.entryType().fields().containsKey(bare))) {
                return field.getName();
            }
        }
        return null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return (DynamicObjectCollection) data.get(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        view.host.say("new row " + entryKey + "[" + (getEntryRowCount(entryKey) - 1) + "]");
        return getEntryRowCount(entryKey) - 1;
    }

    /** Inserts count new rows after row index (at the end when past it); the host keeps seq as a row's place. */
    @Override
    public int[] appendEntryRow(String entryKey, int index, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = Math.min(index + 1, rows.size());
        int[] added = new int[count];
        for (int i = 0; i < count; i++) {
            rows.add(at + i, new DynamicObjectCollection(rows.getDynamicObjectType()).addNew());
            added[i] = at + i;
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        view.host.say("new rows " + entryKey + Arrays.toString(added));
        return added;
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
        return !changes.isEmpty();
    }

    @Override
    public String getChangeDesc() {
        return String.join("; ", changes);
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
        }
    }

    /** Takes the stored record's values, as a refresh shows them. */
    void reload(DynamicObject stored) {
        data.values().clear();
        data.values().putAll(stored.values());
        changes.clear();
    }

    void saved() {
        changes.clear();
    }
}
