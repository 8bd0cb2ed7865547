// Stand-in for the host's container control: controls added to it are shown, and the client asks for each.
package kd.bos.form.container;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import standin.FormView;

public class Container extends Control {
    public void addControls(List<Map<String, Object>> items) {
        for (Map<String, Object> item : items) {
            ((FormView) view).added(getKey(), item);
        }
    }
}
