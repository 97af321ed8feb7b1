// Stand-in for the host platform's EntryGrid: the grid of an entry, the rows selected in it, its cell click listeners
// and column properties.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.CellClickListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows.clone();
    }

    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    private final Map<String, Object> columnProperties = new HashMap<>();

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.put(fieldKey + "." + property, value);
    }

    public Object getColumnProperty(String fieldKey, String property) {
        return columnProperties.get(fieldKey + "." + property);
    }

    private final List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners = new ArrayList<>();

    private final Map<String, Map<String, Object>> customProperties = new HashMap<>();

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<kd.bos.form.control.events.RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    /** Selects one row, which becomes the entry's current row, as a click on it does. */
    public void selectRows(int row) {
        selectRows(new int[]{row});
        ((kd.bos.mvc.form.FormView) getView()).getFormDataModel().setEntryCurrentRowIndex(getKey(), row);
    }

    public void setCustomProperties(String key, int row, Map<String, Object> properties) {
        customProperties.put(key + ":" + row, properties);
    }

    public Map<String, Object> getCustomProperties(String key, int row) {
        return customProperties.get(key + ":" + row);
    }

    /** The rows of the grid's entry, as the form's model holds them. */
    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }

    /** The focused row: the entry's current row in the form's model. */
    public EntryState getEntryState() {
        return new EntryState(getView().getModel().getEntryCurrentRowIndex(getKey()));
    }
}
