// Stand-in for the host platform's CommonFilterColumn: a common filter of a list, with the values it offers.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {

    private final List<ComboItem> comboItems = new ArrayList<>();

    private boolean multi = true;

    public CommonFilterColumn(String fieldName, String refEntityId, Object defaultValue) {
        super(fieldName, refEntityId, defaultValue);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }
}
