// Stand-in for the host platform's QFilter: a condition on a property path, with and/or nests, evaluated in memory.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"AND", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"OR", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        nests.forEach(nest -> copy.nests.add(new Object[]{nest[0], ((QFilter) nest[1]).copy()}));
        return copy;
    }

    public String toSerializedString() {
        return toString();
    }

    /** Nests are applied left to right: (this AND a) OR b ... */
    public boolean test(DynamicObject row) {
        boolean result = matches(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = "AND".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public static boolean testAll(DynamicObject row, Collection<QFilter> filters) {
        for (QFilter filter : filters) {
            if (filter != null && !filter.test(row)) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(DynamicObject row) {
        List<Object> actuals = new ArrayList<>();
        collect(row, property, actuals);
        boolean negative = cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp);
        boolean any = actuals.stream().anyMatch(this::compare);
        return negative != any;
    }

    /** A path through an entry collection yields one value per row. */
    private static void collect(Object source, String path, List<Object> out) {
        if (source instanceof Collection) {
            for (Object item : (Collection<?>) source) {
                collect(item, path, out);
            }
            return;
        }
        if (!(source instanceof DynamicObject)) {
            out.add(source);
            return;
        }
        DynamicObject object = (DynamicObject) source;
        int dot = path.indexOf('.');
        Object head = object.get(dot > 0 ? path.substring(0, dot) : path);
        if (dot > 0 && (head instanceof DynamicObject || head instanceof Collection)) {
            collect(head, path.substring(dot + 1), out);
        } else {
            out.add(dot > 0 && head == null ? object.get(path) : head);
        }
    }

    /** The positive form of the compare: "not in" asks "in", "!=" asks "=". */
    private boolean compare(Object actual) {
        Object plain = actual instanceof DynamicObject ? ((DynamicObject) actual).getPkValue() : actual;
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return same(plain, value);
            case "in":
            case "not in":
                return values(value).stream().anyMatch(v -> same(plain, v));
            case "like":
            case "not like":
            case "ftlike":
                return plain != null && like(plain.toString(), String.valueOf(value));
            case "is null":
                return plain == null || "".equals(plain) || Long.valueOf(0).equals(number(plain));
            case "is not null":
                return !(plain == null || "".equals(plain) || Long.valueOf(0).equals(number(plain)));
            case ">":
                return Store.compare(plain, value) > 0;
            case ">=":
                return Store.compare(plain, value) >= 0;
            case "<":
                return Store.compare(plain, value) < 0;
            case "<=":
                return Store.compare(plain, value) <= 0;
            default:
                throw new IllegalArgumentException("compare type " + cp);
        }
    }

    private static Collection<?> values(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(Collectors.toList());
        }
        return Collections.singletonList(value);
    }

    private static Long number(Object value) {
        return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : null;
    }

    private static boolean same(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == null && (expected == null || "".equals(expected));
        }
        return Store.compare(actual, expected) == 0;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return text.matches(regex.toString());
    }

    @Override
    public String toString() {
        String text = property + " " + cp + " " + literal(value);
        for (Object[] nest : nests) {
            text = "(" + text + ") " + nest[0] + " (" + nest[1] + ")";
        }
        return text;
    }

    private static String literal(Object value) {
        if (value instanceof Collection || value instanceof Object[] || value instanceof long[]) {
            return values(value).stream().map(QFilter::literal).collect(Collectors.joining(",", "(", ")"));
        }
        return value instanceof String ? "'" + value + "'" : String.valueOf(value);
    }
}
