// Stand-in for the host platform's OperationColItem: one button of a list's operation column.
package kd.bos.form.operatecol;

import kd.bos.dataentity.entity.LocaleString;

public class OperationColItem {

    private final String operationKey;

    private LocaleString operationName;

    public OperationColItem(String operationKey, LocaleString operationName) {
        this.operationKey = operationKey;
        this.operationName = operationName;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public LocaleString getOperationName() {
        return operationName;
    }

    public void setOperationName(LocaleString operationName) {
        this.operationName = operationName;
    }

    @Override
    public String toString() {
        return String.valueOf(operationName);
    }
}
