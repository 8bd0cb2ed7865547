// Stand-in for the host's field control: its mandatory flag and caption are shown on the view.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import standin.FormView;

public class FieldEdit extends Control {
    public void setCaption(LocaleString caption) {
        ((FormView) view).say("caption " + getKey() + " = " + caption.getLocaleValue());
    }

    /** The property of the form's field that the control shows. */
    public IDataEntityProperty getProperty() {
        return view.getModel().getDataEntityType().findProperty(getKey());
    }

    public void setMustInput(boolean mustInput) {
        ((FormView) view).mustInput(getKey(), mustInput);
    }
}
