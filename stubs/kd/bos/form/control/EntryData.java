// Stand-in for the host platform's EntryData: the rows an entry grid shows.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {

    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }
}
