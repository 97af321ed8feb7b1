// Stand-in for the host platform's MobileBillShowParameter: a bill opened on mobile.
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {

    /** The bill status decides the form's operation status. */
    public void setBillStatus(BillOperationStatus billStatus) {
        setStatus(OperationStatus.valueOf(billStatus.name()));
    }
}
