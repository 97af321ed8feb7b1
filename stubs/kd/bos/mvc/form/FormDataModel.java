// Stand-in for the host platform's form data model: values set through it fire propertyChanged on the form's plug-ins.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.host.Store;

public class FormDataModel extends kd.bos.entity.datamodel.AbstractFormDataModel implements IDataModel {

    private final FormView view;

    private DynamicObject dataEntity;

    private boolean dataChanged;

    public FormDataModel(FormView view) {
        this.view = view;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        this.dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * includeEntry is ignored and entry rows are always present here; the host may leave them
     * unloaded unless true is passed.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        String entry = view.getMeta().entryOf(key);
        if (entry != null) {
            // An entry field reads the entry's current row.
            int row = getEntryCurrentRowIndex(entry);
            return row < 0 || row >= getEntryRowCount(entry) ? null : getEntryEntity(entry).get(row).get(key);
        }
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        String entry = view.getMeta().entryOf(key);
        return entry == null || rowIndex < 0 ? getValue(key) : getEntryEntity(entry).get(rowIndex).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    /** A referenced field given an id gets the stored object; an unchanged value fires nothing. */
    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entry = view.getMeta().entryOf(key);
        DynamicObject target = entry == null ? dataEntity : getEntryEntity(entry).get(Math.max(rowIndex, 0));
        String refEntity = view.getMeta().section("fields").getString(key);
        if (refEntity != null && value instanceof Object[]) {
            DynamicObjectCollection rows = new DynamicObjectCollection(Store.type(refEntity), target);
            for (Object id : (Object[]) value) {
                rows.add(id instanceof DynamicObject ? (DynamicObject) id : Store.load(refEntity, id));
            }
            value = rows;
        } else if (refEntity != null && value != null && !(value instanceof DynamicObject)) {
            value = "".equals(value) ? null : Store.load(refEntity, value);
        }
        if (value instanceof String && view.getMeta().array("localeFields").contains(key)) {
            value = new kd.bos.dataentity.entity.OrmLocaleValue((String) value);
        }
        if (value instanceof String && view.getMeta().array("dateFields").contains(key)) {
            // A date field given its text ("yyyy-MM-dd") holds the date.
            value = "".equals(value) ? null : new java.util.Date(java.sql.Date.valueOf((String) value).getTime());
        }
        Object oldValue = target.get(key);
        if (oldValue == value || oldValue != null && oldValue.equals(value)) {
            return;
        }
        target.set(key, value);
        target.getDataEntityState().setBizChanged(target.getDynamicObjectType().getProperty(key).getOrdinal(), true);
        dataChanged = true;
        ChangeData change = new ChangeData(entry == null ? -1 : Math.max(rowIndex, 0), target, oldValue, value);
        PropertyChangedArgs args = new PropertyChangedArgs(target.getDynamicObjectType().getProperty(key),
                new ChangeData[]{change});
        view.fire(plugin -> plugin.propertyChanged(args));
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = view.getMeta().section("subEntries").getString(entryKey);
        return parent == null ? dataEntity.getDynamicObjectCollection(entryKey) : subEntryRows(parent, entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    /** The model's state lives in its data objects, so there is no cache to write back. */
    @Override
    public void updateCache() {
    }

    private final Map<String, Integer> currentRows = new HashMap<>();

    /** The row the user last clicked or selected in the entry, -1 where none. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, -1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    /**
     * No afterAddRow event reaches the plug-ins here, whereas the host's model fires one for a new
     * row.
     */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        addRow(rows, entryKey);
        dataChanged = true;
        // A new row becomes the entry's current row, as the host focuses it.
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            indexes[i] = createNewEntryRow(entryKey);
        }
        return indexes;
    }

    /**
     * No beforeDeleteRow or afterDeleteRow event reaches the plug-ins here, whereas the host's
     * model fires them.
     */
    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rowIndex >= 0 && rowIndex < rows.size()) {
            rows.remove(rowIndex);
            dataChanged = true;
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
    }

    /** A sub-entry's rows are those of its parent entry's current row (the first where none is current). */
    private DynamicObjectCollection subEntryRows(String parent, String entryKey) {
        DynamicObjectCollection parentRows = getEntryEntity(parent);
        if (parentRows.isEmpty()) {
            return new DynamicObjectCollection(Store.type(entryKey), null);
        }
        return parentRows.get(Math.min(Math.max(getEntryCurrentRowIndex(parent), 0), parentRows.size() - 1))
                .getDynamicObjectCollection(entryKey);
    }

    /** A new row of the entry, with the rows that the metadata's subEntryRows gives each of its sub-entries. */
    private DynamicObject addRow(DynamicObjectCollection rows, String entryKey) {
        DynamicObject row = rows.addNew();
        view.getMeta().section("subEntryRows").forEach((subEntry, count) -> {
            if (entryKey.equals(view.getMeta().section("subEntries").getString(subEntry))) {
                for (int i = 0; i < (Integer) count; i++) {
                    row.getDynamicObjectCollection(subEntry).addNew();
                }
            }
        });
        return row;
    }

    /** Inserts a new row at the index (at the end where the index is past it); gives the row's index. */
    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = addRow(rows, entryKey);
        int index = Math.max(0, Math.min(rowIndex, rows.size() - 1));
        rows.remove(rows.size() - 1);
        rows.add(index, row);
        dataChanged = true;
        return index;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }
}
