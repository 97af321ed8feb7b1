// Stand-in for the host platform's RichTextEditor: a rich text box whose text the server sets and reads.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class RichTextEditor extends Control {

    private String text;

    public RichTextEditor(String key, IFormView view) {
        super(key, view);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
