// Stand-in for the host platform's Vector: a clickable icon, also made by a plug-in for a control built on the client.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Vector extends Button {

    private String key;

    private IFormView view;

    public Vector() {
        super(null, null);
    }

    public Vector(String key, IFormView view) {
        super(key, view);
        this.key = key;
        this.view = view;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public IFormView getView() {
        return view;
    }
}
