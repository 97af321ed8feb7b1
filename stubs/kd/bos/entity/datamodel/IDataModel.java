// Stand-in for the host platform's IDataModel: the data a form edits.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Declares only the model's methods; the stub gives no implementation of its own.
 */
public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    void setDataChanged(boolean changed);

    boolean getDataChanged();

    void updateCache();

    int getEntryCurrentRowIndex(String entryKey);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryData(String entryKey);

    int insertEntryRow(String entryKey, int rowIndex);

    void deleteEntryRows(String entryKey, int[] rowIndexes);
}
