// Replacement for the BOM module's control helper: marks a field as one that must be filled in.
package kd.bd.sbd.utils.pdm.mftbom;

import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;

public class ControlUtil {
    public static void setControlMustInput(IFormView view, String field, String tip, boolean mustInput) {
        FieldEdit edit = view.getControl(field);
        edit.setMustInput(mustInput);
    }

    /** The stand-in's must-input mark is the field's, on every row. */
    public static void setControlMustInput(IFormView view, String field, String tip, boolean mustInput, int row) {
        setControlMustInput(view, field, tip, mustInput);
    }
}
