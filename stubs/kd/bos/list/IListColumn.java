// Stand-in for the host platform's IListColumn: a column of a list, where it shows and whether it is locked.
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();

    int getVisible();

    void setVisible(int visible);

    void setFixed(boolean fixed);
}
