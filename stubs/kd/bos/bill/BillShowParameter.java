// Stand-in for the host platform's BillShowParameter: a bill form, loaded from the store when it has a pk id.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The bill status decides the form's operation status. */
    public void setBillStatus(BillOperationStatus billStatus) {
        setStatus(OperationStatus.valueOf(billStatus.name()));
    }
}
