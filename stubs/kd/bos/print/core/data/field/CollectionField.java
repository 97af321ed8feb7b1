// Stand-in for the host platform's print CollectionField: a field holding rows, such as an entry's.
package kd.bos.print.core.data.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;

public class CollectionField extends Field {

    public CollectionField() {
        setValue(new ArrayList<DataRowSet>());
    }

    @SuppressWarnings("unchecked")
    public List<DataRowSet> getRows() {
        return (List<DataRowSet>) super.getValue();
    }

    @Override
    public List<DataRowSet> getValue() {
        return getRows();
    }

    public int size() {
        return getRows().size();
    }
}
