// Stand-in for the host platform's OperationStatus: the status a form is opened in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
