// Stand-in for the host platform's AbstractListPlugin: the list events a plug-in can hear.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.IListView;

public class AbstractListPlugin extends AbstractFormPlugin {

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void beforePackageData(BeforePackageDataEvent e) {
    }

    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    /** The pk of the list's current row, or null where none is. */
    public Object getFocusRowPkId() {
        ListSelectedRow row = ((IListView) getView()).getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }
}
