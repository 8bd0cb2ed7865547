// Stand-in for the host's operation options: named variables handed to an operation.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    /** The variable's value, or the default when it is not set. */
    public String getVariableValue(String name, String defaultValue) {
        return variables.getOrDefault(name, defaultValue);
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        value.setValue(variables.get(name));
        return variables.containsKey(name);
    }
}
