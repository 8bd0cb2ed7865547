// Stand-in for the host's layout element of a field: the field's metadata, and the control it makes.
package kd.bos.metadata.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Object> {
    private Field<?> field;

    public Field<?> getField() {
        return field;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    /** The control's metadata as the client gets it. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", getId());
        control.put("key", getKey());
        control.put("name", getName() == null ? null : getName().getLocaleValue());
        control.put("mustInput", field != null && field.isMustInput());
        return control;
    }
}
