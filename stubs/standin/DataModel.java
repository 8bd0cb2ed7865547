// The stand-in host's data model of an open form: the record, its entries, its changes, and the field-changed events.
package standin;

import java.util.ArrayList;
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
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex).get(name) : null;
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
        Field field = getDataEntityType().fields().get(entry).entryType().fields().get(name);
        set(getEntryRowEntity(entry, rowIndex), field, entry + "[" + rowIndex + "]." + name, value, rowIndex);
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

    /** The entry that declares a field, or null for a header field. */
    private String entryOf(String name) {
        if (getDataEntityType().fields().containsKey(name)) {
            return null;
        }
        for (Field field : getDataEntityType().fields().values()) {
            if (field.entryType() != null && field.entryType().fields().containsKey(name)) {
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
