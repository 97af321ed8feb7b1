// Stand-in for the host platform's DateEdit: a date field that may be made mandatory.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class DateEdit extends Control {

    private boolean mustInput;

    public DateEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
