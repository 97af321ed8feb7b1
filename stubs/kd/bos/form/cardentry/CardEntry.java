// Stand-in for the host platform's CardEntry: an entry shown as cards, whose child controls can be hidden a row.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class CardEntry extends kd.bos.form.control.EntryGrid {

    private final Map<String, Boolean> childVisible = new HashMap<>();

    public CardEntry(String key, IFormView view) {
        super(key, view);
    }

    public void setChildVisible(boolean visible, int rowIndex, String... keys) {
        for (String key : keys) {
            childVisible.put(rowIndex + ":" + key, visible);
        }
    }

    /** Visible unless set hidden on that row. */
    public boolean isChildVisible(int rowIndex, String key) {
        return childVisible.getOrDefault(rowIndex + ":" + key, Boolean.TRUE);
    }
}
