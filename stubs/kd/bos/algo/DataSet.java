// Stand-in for the host platform's algo DataSet: an in-memory row set with the operations the plug-ins call.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.host.Store;

/**
 * Field expressions: a field, a quoted text, or CASE WHEN cond THEN x ELSE y END, each with an optional
 * AS alias; conditions: x = y, x == y, x != y, x IS [NOT] NULL. A compare with a null is false.
 */
public class DataSet implements Iterable<Row> {

    private static final Pattern ALIAS = Pattern.compile("(?is)^(.+?)\\s+as\\s+(\\w+)$");

    private static final Pattern CASE = Pattern.compile("(?is)^case\\s+when\\s+(.+?)\\s+then\\s+(.+?)\\s+else\\s+(.+?)\\s+end$");

    private static final Pattern IS_NULL = Pattern.compile("(?is)^(.+?)\\s+is\\s+(not\\s+)?null$");

    private static final Pattern COMPARE = Pattern.compile("(?s)^(.+?)\\s*(==|!=|=)\\s*(.+)$");

    private final List<String> fields;

    private final List<Map<String, Object>> rows;

    public DataSet(List<String> fields, List<Map<String, Object>> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    List<String> getFields() {
        return fields;
    }

    private boolean consumed;

    /** A DataSet is read once: reading it, or building another set from it, consumes it; copy() does not. */
    List<Map<String, Object>> rows() {
        consume();
        return rows;
    }

    private void consume() {
        checkUnread();
        consumed = true;
    }

    private void checkUnread() {
        if (consumed) {
            throw new IllegalStateException("The DataSet has already been read.");
        }
    }

    @Override
    public Iterator<Row> iterator() {
        consume();
        List<Row> list = new ArrayList<>();
        rows.forEach(row -> list.add(new Row(row)));
        return list.iterator();
    }

    public DataSet copy() {
        checkUnread();
        List<Map<String, Object>> copy = new ArrayList<>();
        rows.forEach(row -> copy.add(new LinkedHashMap<>(row)));
        return new DataSet(new ArrayList<>(fields), copy);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, false);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, true);
    }

    /** The other set's rows are taken field by field in order, under this set's field names. */
    public DataSet union(DataSet other) {
        List<Map<String, Object>> result = copy().rows;
        consume();
        for (Map<String, Object> row : other.rows()) {
            Map<String, Object> mapped = new LinkedHashMap<>();
            List<Object> values = new ArrayList<>(row.values());
            for (int i = 0; i < fields.size(); i++) {
                mapped.put(fields.get(i), i < values.size() ? values.get(i) : null);
            }
            result.add(mapped);
        }
        return new DataSet(new ArrayList<>(fields), result);
    }

    public DataSet select(String[] expressions) {
        List<String> names = new ArrayList<>();
        for (String expression : expressions) {
            names.add(nameOf(expression));
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rows()) {
            Map<String, Object> selected = new LinkedHashMap<>();
            for (String expression : expressions) {
                selected.put(nameOf(expression), evaluate(expression, row, Collections.emptyMap()));
            }
            result.add(selected);
        }
        return new DataSet(names, result);
    }

    public DataSet addField(String expression, String alias) {
        DataSet result = copy();
        consume();
        result.fields.add(alias);
        result.rows.forEach(row -> row.put(alias, evaluate(expression, row, Collections.emptyMap())));
        return result;
    }

    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(this, groupFields);
    }

    public DataSet filter(String condition, Map<String, Object> params) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rows()) {
            if (test(condition, row, params)) {
                result.add(row);
            }
        }
        return new DataSet(new ArrayList<>(fields), result);
    }

    /** "field [asc|desc]" each. */
    public DataSet orderBy(String[] orders) {
        Comparator<Map<String, Object>> order = (a, b) -> 0;
        for (String part : orders) {
            String[] words = part.trim().split("\\s+");
            Comparator<Map<String, Object>> byField = (a, b) -> Store.compare(a.get(words[0]), b.get(words[0]));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
        }
        DataSet result = copy();
        consume();
        result.rows.sort(order);
        return result;
    }

    static String nameOf(String expression) {
        Matcher alias = ALIAS.matcher(expression.trim());
        return alias.matches() ? alias.group(2) : expression.trim();
    }

    static Object evaluate(String expression, Map<String, Object> row, Map<String, Object> params) {
        String text = expression.trim();
        Matcher alias = ALIAS.matcher(text);
        if (alias.matches()) {
            text = alias.group(1).trim();
        }
        Matcher when = CASE.matcher(text);
        if (when.matches()) {
            return evaluate(test(when.group(1), row, params) ? when.group(2) : when.group(3), row, params);
        }
        if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1);
        }
        if (row.containsKey(text)) {
            return row.get(text);
        }
        if (params.containsKey(text)) {
            return params.get(text);
        }
        throw new IllegalArgumentException("unknown field " + text + " in " + row.keySet());
    }

    static boolean test(String condition, Map<String, Object> row, Map<String, Object> params) {
        Matcher isNull = IS_NULL.matcher(condition.trim());
        if (isNull.matches()) {
            return (evaluate(isNull.group(1), row, params) == null) == (isNull.group(2) == null);
        }
        Matcher compare = COMPARE.matcher(condition.trim());
        if (!compare.matches()) {
            throw new IllegalArgumentException("condition " + condition);
        }
        Object left = evaluate(compare.group(1), row, params);
        Object right = evaluate(compare.group(3), row, params);
        if (left == null || right == null) {
            return false;
        }
        return (Store.compare(left, right) == 0) != "!=".equals(compare.group(2));
    }
}
