// Stand-in for the host's label control: its text is shown on the view.
package kd.bos.form.control;

import standin.FormView;

public class Label extends Control {
    public void setText(String text) {
        ((FormView) view).say("text " + getKey() + " = " + text);
    }
}
