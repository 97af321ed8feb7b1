// Stand-in for the host platform's ListShowParameter: a list of a bill form, optionally as a picker.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;

    private boolean lookUp;

    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    private boolean showUsed;

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }
}
