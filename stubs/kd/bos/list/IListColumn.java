// Stand-in for the host platform's IListColumn: a column of a list, known by its field key, that may be locked.
package kd.bos.list;

public interface IListColumn {

    String getListFieldKey();

    void setFixed(boolean fixed);
}
