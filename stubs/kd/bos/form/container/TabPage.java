// Stand-in for the host platform's TabPage: one page of a tab, with its title.
package kd.bos.form.container;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class TabPage extends Control {

    private LocaleString text;

    public TabPage(String key, IFormView view) {
        super(key, view);
    }

    public void setText(LocaleString text) {
        this.text = text;
    }

    public LocaleString getText() {
        return text;
    }
}
