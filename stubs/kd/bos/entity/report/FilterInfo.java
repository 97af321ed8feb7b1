// Stand-in for the host platform's FilterInfo: the values of a report's filter panel.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo {

    private final DynamicObject filterData;

    public FilterInfo(DynamicObject filterData) {
        this.filterData = filterData;
    }

    /** A field of the panel that holds no value gives an item with a null value. */
    public FilterItemInfo getFilterItem(String propName) {
        return new FilterItemInfo(propName, filterData.get(propName));
    }
}
