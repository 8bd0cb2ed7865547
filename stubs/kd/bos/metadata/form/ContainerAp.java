// Stand-in for the host's layout container: the elements it holds.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class ContainerAp<T> extends ControlAp<T> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
