// Stand-in for the host's date field control: the bounds of its picker are shown on the view.
package kd.bos.form.field;

import java.util.Date;

import standin.FormView;

public class DateTimeEdit extends FieldEdit {
    public void setMinDate(Date date) {
        ((FormView) view).pickerBound(getKey(), "min", date);
    }

    public void setMaxDate(Date date) {
        ((FormView) view).pickerBound(getKey(), "max", date);
    }
}
