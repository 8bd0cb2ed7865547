// Stand-in for the host's field control: its mandatory flag is shown on the view.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import standin.FormView;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        ((FormView) view).mustInput(getKey(), mustInput);
    }
}
