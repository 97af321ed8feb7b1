// Stand-in for the host platform's Container: a panel of controls that can be collapsed.
package kd.bos.form.container;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class Container extends Control {

    private boolean collapse;

    public Container(String key, IFormView view) {
        super(key, view);
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
