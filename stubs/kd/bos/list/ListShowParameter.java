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

    private boolean multiSelect = true;

    private boolean hasRight;

    private boolean showTitle = true;

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }
}
