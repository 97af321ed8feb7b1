// Stand-in for the host platform's BeforeCreateListColumnsArgs: the list's columns before the grid is built.
package kd.bos.form.events;

import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs {

    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** The column of the field key, or null where the list has none. */
    public IListColumn getListColumn(String listFieldKey) {
        return listColumns.stream().filter(c -> c.getListFieldKey().equals(listFieldKey)).findFirst().orElse(null);
    }
}
