// Stand-in for the host platform's FilterContainerInitEvent: the list's common filter columns being set up.
package kd.bos.form.events;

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
