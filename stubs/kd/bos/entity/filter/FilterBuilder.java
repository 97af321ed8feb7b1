// Stand-in for the host platform's FilterBuilder: turns a filter condition on an entity into QFilters.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;

    private final FilterCondition filterCondition;

    private final List<QFilter> qFilters = new ArrayList<>();

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    /** One QFilter a row; a row on a field the entity does not have is refused. */
    public void buildFilter() {
        qFilters.clear();
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            String field = row.getFieldName().split("\\.")[0];
            if (entityType.findProperty(field) == null) {
                throw new IllegalArgumentException(entityType.getName() + " has no field " + field);
            }
            qFilters.add(new QFilter(row.getFieldName(), row.getCompareType(), row.getValue()));
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The rows joined with and, or null when there are none. */
    public QFilter getQFilter() {
        QFilter filter = null;
        for (QFilter row : qFilters) {
            filter = filter == null ? row.copy() : filter.and(row.copy());
        }
        return filter;
    }
}
