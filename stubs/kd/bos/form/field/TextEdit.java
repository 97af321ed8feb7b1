// Stand-in for the host platform's TextEdit: a text field that may be made mandatory.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class TextEdit extends Control {

    private boolean mustInput;

    public TextEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMustInput() {
        return mustInput;
    }
}
