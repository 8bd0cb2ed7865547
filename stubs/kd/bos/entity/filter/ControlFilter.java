// Stand-in for the host's control filter of a list: the values of one filter field.
package kd.bos.entity.filter;

import java.util.List;

public class ControlFilter {
    private final List<Object> value;

    public ControlFilter(List<Object> value) {
        this.value = value;
    }

    public List<Object> getValue() {
        return value;
    }
}
