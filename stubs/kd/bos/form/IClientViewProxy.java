// Stand-in for the host platform's IClientViewProxy: actions sent to the page in the browser.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);

    /** Calls a method of a control on the page: an action naming the control, the method and its arguments. */
    default void invokeControlMethod(String key, String methodName, Object... args) {
        java.util.Map<String, Object> param = new java.util.LinkedHashMap<>();
        param.put("key", key);
        param.put("methodname", methodName);
        param.put("args", args);
        addAction("InvokeControlMethod", param);
    }
}
