// Stand-in for the host platform's Toolbar: a bar of items whose clicks its item click listeners hear.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Toolbar extends Control {

    public Toolbar(String key, IFormView view) {
        super(key, view);
    }
}
