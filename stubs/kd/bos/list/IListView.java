// Stand-in for the host platform's IListView: a form that lists a bill form's data.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public interface IListView extends IFormView {

    String getBillFormId();

    ListSelectedRow getCurrentSelectedRowInfo();

    void refresh();

    ListSelectedRowCollection getSelectedRows();
}
