// Stand-in for the host platform's OperationResult: the pk ids an operation succeeded on and its errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {

    private boolean success = true;

    private int billCount;

    private final List<Object> successPkIds = new ArrayList<>();

    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    private ValidateResultCollection validateResult = new ValidateResultCollection();

    /** Replaces the errors with the given ones. */
    public void setAllErrorInfo(List<? extends IOperateInfo> errors) {
        allErrorOrValidateInfo.clear();
        allErrorOrValidateInfo.addAll(errors);
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }

    private boolean showMessage = true;

    /** Whether the host shows the operation's own messages after it ran. */
    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }
}
