// The stand-in host's data model of an open form: the record, its changes, and the field-changed events.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public final class DataModel implements IDataModel {
    private final FormView view;
    private final DynamicObject data;
    private final List<String> changes = new ArrayList<>();
    private boolean init;

    DataModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    @Override
    public Object getValue(String name) {
        return data.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        Field field = getDataEntityType().fields().get(name);
        if (field == null) {
            throw new IllegalArgumentException(view.formId() + " has no field " + name);
        }
        Object old = data.get(name);
        Object converted = field.convert(value, view.host.store());
        if (Objects.equals(Host.show(old), Host.show(converted))) {
            return;
        }
        data.set(name, converted);
        view.host.say("value " + name + " = " + Host.show(converted));
        if (init) {
            return;
        }
        changes.add(name + ": " + Host.show(old) + " -> " + Host.show(converted));
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.propertyChanged(new PropertyChangedArgs(field, new ChangeData(0, old, converted)));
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

    void saved() {
        changes.clear();
    }
}
