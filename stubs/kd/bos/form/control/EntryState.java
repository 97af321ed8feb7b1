// Stand-in for the host platform's EntryState: the state of an entry grid on the page, such as its focused row.
package kd.bos.form.control;

public class EntryState {

    private final int focusRow;

    public EntryState(int focusRow) {
        this.focusRow = focusRow;
    }

    public int getFocusRow() {
        return focusRow;
    }
}
