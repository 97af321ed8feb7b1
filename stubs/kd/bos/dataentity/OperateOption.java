// Stand-in for the host platform's OperateOption: the variables an operation is run with.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }
}
