// Stand-in for the host platform's list view: the rows it queried, the values it packaged and the rows selected.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.FilterColumn;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListColumn;

public class ListView extends FormView implements IListView {

    private final List<FilterColumn> filterColumns = new ArrayList<>();

    private final List<DynamicObject> rows = new ArrayList<>();

    private final List<Map<String, Object>> packagedRows = new ArrayList<>();

    private final List<Object> selectedPks = new ArrayList<>();

    public ListView(ListShowParameter parameter, FormMeta meta, FormView parentView) {
        super(parameter, meta, parentView);
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public List<Map<String, Object>> getPackagedRows() {
        return packagedRows;
    }

    public List<Object> getSelectedPks() {
        return selectedPks;
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    /** The row last selected, or clicked in an operation column. */
    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedPks.isEmpty() ? null : new ListSelectedRow(selectedPks.get(selectedPks.size() - 1));
    }

    @Override
    public void refresh() {
        Host.loadList(this);
    }

    private final List<ListColumn> listColumns = new ArrayList<>();

    public List<ListColumn> getListColumns() {
        return listColumns;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        selectedPks.forEach(pk -> rows.add(new ListSelectedRow(pk)));
        return rows;
    }

    /** A column shows unless its visibility leaves out this kind of list (a picker or a plain list). */
    public boolean isColumnShown(String key) {
        boolean lookUp = ((ListShowParameter) getFormShowParameter()).isLookUp();
        return listColumns.stream().filter(c -> c.getListFieldKey().equals(key)).allMatch(c -> c.isShown(lookUp));
    }
}
