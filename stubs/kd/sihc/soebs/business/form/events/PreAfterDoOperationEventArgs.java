// Stand-in for the base-service app's PreAfterDoOperationEventArgs: the operation run after a passed pre-check.
package kd.sihc.soebs.business.form.events;

public class PreAfterDoOperationEventArgs {

    private String operationKey;

    private boolean showPartFailReason;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public boolean isShowPartFailReason() {
        return showPartFailReason;
    }

    public void setShowPartFailReason(boolean showPartFailReason) {
        this.showPartFailReason = showPartFailReason;
    }
}
