// Stand-in for the host platform's ConfirmCallBackListener: the id a confirm box's answer comes back under.
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;

    private final Object plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** A listener of the plug-in that asked. */
    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public Object getPlugin() {
        return plugin;
    }
}
