// Stand-in for the HR platform's export BeforeWriteDataEventArgs: the rows and column captions about to be written.
package kd.hr.expt.common.plugin;

import java.util.List;

import kd.bos.entity.datamodel.KeyValue;

public class BeforeWriteDataEventArgs {

    private final List<List<Object>> listDataRows;

    private final List<KeyValue> fieldCaptions;

    public BeforeWriteDataEventArgs(List<List<Object>> listDataRows, List<KeyValue> fieldCaptions) {
        this.listDataRows = listDataRows;
        this.fieldCaptions = fieldCaptions;
    }

    public List<List<Object>> getListDataRows() {
        return listDataRows;
    }

    public List<KeyValue> getFieldCaptions() {
        return fieldCaptions;
    }
}
