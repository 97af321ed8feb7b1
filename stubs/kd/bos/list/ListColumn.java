// Stand-in for the host platform's ListColumn: a column of a list, known by its field key.
package kd.bos.list;

public class ListColumn {

    private final String listFieldKey;

    private boolean fixed;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }
}
