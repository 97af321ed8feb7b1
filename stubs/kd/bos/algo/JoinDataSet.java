// Stand-in for the host platform's algo JoinDataSet: an inner or left join of two row sets on equal fields.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.Store;

/**
 * The left fields are evaluated on the left row, the right fields on the right row; a left row without a
 * match keeps its place in a left join, with the right fields null.
 */
public class JoinDataSet {

    private final DataSet left;

    private final DataSet right;

    private final boolean keepUnmatched;

    private final List<String[]> on = new ArrayList<>();

    private String[] leftFields = new String[0];

    private String[] rightFields = new String[0];

    JoinDataSet(DataSet left, DataSet right, boolean keepUnmatched) {
        this.left = left;
        this.right = right;
        this.keepUnmatched = keepUnmatched;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        List<String> names = new ArrayList<>();
        for (String field : leftFields) {
            names.add(DataSet.nameOf(field));
        }
        for (String field : rightFields) {
            names.add(DataSet.nameOf(field));
        }
        Map<String, Object> nullRow = new LinkedHashMap<>();
        right.getFields().forEach(field -> nullRow.put(field, null));
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Map<String, Object>> rightRows = right.rows();
        for (Map<String, Object> leftRow : left.rows()) {
            boolean matched = false;
            for (Map<String, Object> rightRow : rightRows) {
                if (matches(leftRow, rightRow)) {
                    matched = true;
                    rows.add(joined(leftRow, rightRow));
                }
            }
            if (!matched && keepUnmatched) {
                rows.add(joined(leftRow, nullRow));
            }
        }
        return new DataSet(names, rows);
    }

    private boolean matches(Map<String, Object> leftRow, Map<String, Object> rightRow) {
        for (String[] pair : on) {
            Object l = leftRow.get(pair[0]);
            Object r = rightRow.get(pair[1]);
            if (l == null || r == null || Store.compare(l, r) != 0) {
                return false;
            }
        }
        return true;
    }

    private Map<String, Object> joined(Map<String, Object> leftRow, Map<String, Object> rightRow) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String field : leftFields) {
            row.put(DataSet.nameOf(field), DataSet.evaluate(field, leftRow, Collections.emptyMap()));
        }
        for (String field : rightFields) {
            row.put(DataSet.nameOf(field), DataSet.evaluate(field, rightRow, Collections.emptyMap()));
        }
        return row;
    }
}
