// Stand-in for the host platform's ListFilterParameter: the filters a list is opened with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private final List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setFilter(QFilter filter) {
        qFilters.clear();
        qFilters.add(filter);
    }
}
