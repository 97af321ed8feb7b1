// Stand-in for the host platform's ListColumn: a list column from the form's metadata, shown in the list and in pickers.
package kd.bos.list;

import kd.bos.form.ListVisible;

public class ListColumn implements IListColumn {

    private final String listFieldKey;

    private int visible = ListVisible.INIT.getVisible() | ListVisible.LOOKUP.getVisible();

    private boolean fixed;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isFixed() {
        return fixed;
    }

    /** Shown in a picker when its LOOKUP bit is set, in a plain list when its INIT bit is. */
    public boolean isShown(boolean lookUp) {
        return (visible & (lookUp ? ListVisible.LOOKUP : ListVisible.INIT).getVisible()) != 0;
    }
}
