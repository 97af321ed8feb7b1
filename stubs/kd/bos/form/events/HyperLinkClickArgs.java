// Stand-in for the host platform's HyperLinkClickArgs: a hyperlink field of a list row was clicked.
package kd.bos.form.events;

public class HyperLinkClickArgs {

    private final String fieldName;

    private final int rowIndex;

    private boolean cancel;

    public HyperLinkClickArgs(String fieldName, int rowIndex) {
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
