// Stand-in for the host platform's BillList: the grid of a list form and the rows selected in it.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    public BillList(String key, IFormView view) {
        super(key, view);
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        ((ListView) getView()).getSelectedPks().forEach(pk -> rows.add(new ListSelectedRow(pk)));
        return rows;
    }
}
