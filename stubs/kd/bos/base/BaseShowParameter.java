// Stand-in for the host platform's BaseShowParameter: a base-data form, loaded from the store by its pk id.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
