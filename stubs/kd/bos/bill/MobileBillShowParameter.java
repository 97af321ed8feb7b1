// Stand-in for the host platform's MobileBillShowParameter: a bill opened on mobile.
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}
