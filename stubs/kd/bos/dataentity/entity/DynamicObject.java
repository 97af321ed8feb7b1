// Stand-in for the host platform's DynamicObject: a property bag typed by its entity's DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Values live in one insertion-ordered map per object, and setting a name also registers it on the
 * type, which every object of that type shares, so get(int) can reach a name this object never set
 * and then returns null. Reads try the exact key, then a dotted path, then an _id suffix, then a
 * case-insensitive match. The data entity state starts with no property marked changed, and
 * nothing here marks one.
 */
public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** Reads a property, a dotted path through referenced objects, or the x_id form of a reference's id. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return "id".equals(rest) ? head : null;
        }
        if (name.endsWith("_id")) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        // Property names are not case sensitive, as in the host's queries.
        for (Map.Entry<String, Object> value : values.entrySet()) {
            if (value.getKey().equalsIgnoreCase(name)) {
                return value.getValue();
            }
        }
        return null;
    }

    public Object get(int ordinal) {
        return get(type.getProperties().get(ordinal).getName());
    }

    public void set(String name, Object value) {
        type.register(name);
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    /** A date's text is its timestamp text, as the platform's stored dates give. */
    public String getString(String name) {
        Object value = get(name);
        return value instanceof Date ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value)
                : value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** An entry that was never set is created empty, as the host does for entry properties. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null && name.indexOf('.') < 0) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
            set(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) value;
    }

    public Map<String, Object> toMap() {
        return values;
    }

    /** A deep copy: entry rows are copied, referenced objects are copied as they stand. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((key, value) -> copy.set(key, copyValue(value, copy)));
        return copy;
    }

    private static Object copyValue(Object value, DynamicObject parent) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), parent);
            rows.forEach(row -> copy.add(row.copy()));
            return copy;
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).copy() : value;
    }

    public static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        // Text that is not a whole number, such as "1.5", makes Long.parseLong throw
        // NumberFormatException.
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    private final DataEntityState dataEntityState = new DataEntityState();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        return value == null || value instanceof LocaleString ? (LocaleString) value : new LocaleString(value.toString());
    }
}
