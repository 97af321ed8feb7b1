// Stand-in for the host platform's BeforeCreateListColumnsArgs: the list's columns before they are created.
package kd.bos.form.events;

import java.util.List;

import kd.bos.list.ListColumn;

public class BeforeCreateListColumnsArgs {

    private final List<ListColumn> listColumns;

    public BeforeCreateListColumnsArgs(List<ListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public List<ListColumn> getListColumns() {
        return listColumns;
    }

    /** The column of the field key, or null when the list has none. */
    public ListColumn getListColumn(String listFieldKey) {
        return listColumns.stream().filter(c -> c.getListFieldKey().equals(listFieldKey)).findFirst().orElse(null);
    }
}
