// Stand-in for the host platform's OnGetControlArgs: the key of a control asked for, and the control a plug-in gives.
package kd.bos.form.events;

import kd.bos.form.control.Control;

public class OnGetControlArgs {

    private final String key;

    private Control control;

    public OnGetControlArgs(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    public void setControl(Control control) {
        this.control = control;
    }
}
