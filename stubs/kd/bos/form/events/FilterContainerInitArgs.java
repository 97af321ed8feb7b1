// Stand-in for the host platform's FilterContainerInitArgs: the list's common filter columns.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {

    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(List<FilterColumn> commonFilterColumns) {
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    /** The event of the filter container's set-up, holding the same common filter columns. */
    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return new FilterContainerInitEvent(commonFilterColumns);
    }
}
