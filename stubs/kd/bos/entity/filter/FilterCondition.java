// Stand-in for the host platform's FilterCondition: the rows of a filter a user set, all of which must hold.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private final List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }
}
