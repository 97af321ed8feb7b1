// Stand-in for the host platform's FilterContainerInitEvent: the filter container's columns as it is built.
package kd.bos.form.control.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent {

    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitEvent(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }
}
