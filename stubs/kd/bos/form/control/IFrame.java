// Stand-in for the host platform's IFrame: a control that shows the page at its source URL.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class IFrame extends Control {

    private String src;

    public IFrame(String key, IFormView view) {
        super(key, view);
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getSrc() {
        return src;
    }
}
