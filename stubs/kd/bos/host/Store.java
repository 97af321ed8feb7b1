// Stand-in for the host platform's database: one in-memory store of entities, keyed by entity number and id.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();

    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();

    private static final Map<String, String> TABLE_OF = new HashMap<>();

    private static final AtomicLong IDS = new AtomicLong(100000L);

    private Store() {
    }

    public static synchronized DynamicObjectType type(String entity) {
        return TYPES.computeIfAbsent(entity, DynamicObjectType::new);
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(type(entity));
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    /** The table an entity's objects are kept in: the metadata's table where several forms share one. */
    public static synchronized String tableOf(String entity) {
        return TABLE_OF.computeIfAbsent(entity, e -> FormMeta.load(e).getTable());
    }

    /** Stores a copy in its entity's table; the object and its entry rows get generated ids where they have none. */
    public static synchronized Object save(DynamicObject object) {
        assignIds(object);
        TABLES.computeIfAbsent(tableOf(object.getDynamicObjectType().getName()), k -> new LinkedHashMap<>())
                .put(key(object.getPkValue()), object.copy());
        return object.getPkValue();
    }

    private static void assignIds(DynamicObject object) {
        if (!(object.getPkValue() instanceof String) && DynamicObject.toLong(object.getPkValue()) == 0L) {
            object.set("id", newId());
        }
        for (Object value : new ArrayList<>(object.toMap().values())) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(Store::assignIds);
            }
        }
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject stored = TABLES.getOrDefault(tableOf(entity), new HashMap<>()).get(key(pk));
        return stored == null ? null : live(stored.copy(), new ArrayList<>());
    }

    /**
     * The copy with each referenced object, in it and its entry rows, as it is stored now (a reference to an
     * object not stored, or back to one on its own path, stays as it was saved).
     */
    private static DynamicObject live(DynamicObject copy, List<String> path) {
        for (Map.Entry<String, Object> value : copy.toMap().entrySet()) {
            if (value.getValue() instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value.getValue();
                String table = tableOf(ref.getDynamicObjectType().getName());
                String id = table + ":" + key(ref.getPkValue());
                DynamicObject stored = path.contains(id) ? null : TABLES.getOrDefault(table, new HashMap<>()).get(key(ref.getPkValue()));
                if (stored != null) {
                    path.add(id);
                    value.setValue(live(stored.copy(), path));
                    path.remove(id);
                }
            } else if (value.getValue() instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value.getValue()).forEach(row -> live(row, path));
            }
        }
        return copy;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return TABLES.getOrDefault(tableOf(entity), new HashMap<>()).remove(key(pk)) != null;
    }

    /** Copies of the stored objects of an entity that pass every filter, in the given order. */
    public static synchronized List<DynamicObject> query(String entity, Collection<QFilter> filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject stored : TABLES.getOrDefault(tableOf(entity), new HashMap<>()).values()) {
            DynamicObject row = live(stored.copy(), new ArrayList<>());
            if (QFilter.testAll(row, filters)) {
                rows.add(row);
            }
        }
        rows.sort(orderOf(orderBy));
        return rows;
    }

    /** Flat rows holding the selected fields under their names or aliases, as a query returns them. */
    public static DynamicObjectCollection select(String entity, String selectFields, List<DynamicObject> rows) {
        DynamicObjectCollection result = new DynamicObjectCollection(type(entity + "_query"), null);
        for (DynamicObject row : rows) {
            DynamicObject flat = result.addNew();
            for (String field : selectFields.split(",")) {
                String[] parts = field.trim().split("(?i)\\s+as\\s+");
                if (!parts[0].isEmpty()) {
                    flat.set(parts.length > 1 ? parts[1] : parts[0], row.get(parts[0]));
                }
            }
        }
        return result;
    }

    /** The entity of the first stored object that, itself or in its entry rows, references the given one. */
    public static synchronized String referencedBy(String entity, Object pk) {
        for (Map.Entry<String, Map<Object, DynamicObject>> table : TABLES.entrySet()) {
            for (DynamicObject stored : table.getValue().values()) {
                if (references(stored, tableOf(entity), key(pk))) {
                    return stored.getDynamicObjectType().getName();
                }
            }
        }
        return null;
    }

    private static boolean references(DynamicObject object, String table, Object pk) {
        for (Object value : object.toMap().values()) {
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                if (tableOf(ref.getDynamicObjectType().getName()).equals(table) && key(ref.getPkValue()).equals(pk)) {
                    return true;
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (references(row, table, pk)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            return key(((DynamicObject) pk).getPkValue());
        }
        try {
            return pk == null ? 0L : DynamicObject.toLong(pk);
        } catch (NumberFormatException e) {
            return pk.toString();
        }
    }

    /** "field [asc|desc], ..." */
    public static Comparator<DynamicObject> orderOf(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return order;
        }
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> byField = (a, b) -> compare(a.get(words[0]), b.get(words[0]));
            order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
        }
        return order;
    }

    /** Nulls first, then numbers (also numeric text), dates and booleans by value, the rest as text. */
    public static int compare(Object left, Object right) {
        left = left instanceof DynamicObject ? ((DynamicObject) left).getPkValue() : left;
        right = right instanceof DynamicObject ? ((DynamicObject) right).getPkValue() : right;
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        // Numeric text is compared as a number here, so "9" sorts before "10", whereas a database
        // ordering a text column compares it as text.
        BigDecimal l = decimal(left);
        BigDecimal r = decimal(right);
        if (l != null && r != null) {
            return l.compareTo(r);
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }

    private static BigDecimal decimal(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return value instanceof Number || value instanceof String ? new BigDecimal(value.toString().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
