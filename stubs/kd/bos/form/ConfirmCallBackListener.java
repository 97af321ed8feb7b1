// Stand-in for the host platform's ConfirmCallBackListener: the id a confirm box's answer comes back under.
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
