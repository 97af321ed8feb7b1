// Stand-in for the host platform's ListSelectedRow: a selected list row's pk.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
