// Stand-in for the host platform's ComboItem: a value offered by a drop-down, with its caption.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {

    private final LocaleString caption;

    private final String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }
}
