// Stand-in for the host platform's SetFilterEvent: the filters and order a list queries with.
package kd.bos.form.events;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {

    private final List<QFilter> qFilters;

    private String orderBy;

    public SetFilterEvent(List<QFilter> qFilters, String orderBy) {
        this.qFilters = qFilters;
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    private Object source;

    /** The filters that a filter column's values are queried with. */
    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        this(qFilters, (String) null);
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
