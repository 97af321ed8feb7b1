// Stand-in for the host platform's JobInfo: a background job, its task class and parameters.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

public class JobInfo {

    private String name;

    private String taskClassname;

    private Map<String, Object> params = new HashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
