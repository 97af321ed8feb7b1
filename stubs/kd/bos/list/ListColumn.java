// Stand-in for the host platform's ListColumn: a column of a list, known by its field key, shown in the list and in pickers.
package kd.bos.list;

import kd.bos.form.ListVisible;

public class ListColumn implements IListColumn {

    private final String listFieldKey;

    private boolean fixed;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public boolean isFixed() {
        return fixed;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    private int visible = ListVisible.INIT.getVisible() | ListVisible.LOOKUP.getVisible();

    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    /** Shown in a picker when its LOOKUP bit is set, in a plain list when its INIT bit is. */
    public boolean isShown(boolean lookUp) {
        return (visible & (lookUp ? ListVisible.LOOKUP : ListVisible.INIT).getVisible()) != 0;
    }
}
