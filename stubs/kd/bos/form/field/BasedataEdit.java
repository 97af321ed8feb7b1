// Stand-in for the host platform's BasedataEdit: a field referencing base data, picked through an F7 list.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }
}
