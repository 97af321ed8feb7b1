// Stand-in for the host platform's algo Row: one row of a DataSet, read by field name.
package kd.bos.algo;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    /** A field that the row set does not hold is an error, as in the host. */
    public Object get(String field) {
        if (!values.containsKey(field)) {
            throw new IllegalArgumentException("no field " + field + " in " + values.keySet());
        }
        return values.get(field);
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : DynamicObject.toLong(value);
    }

    public Map<String, Object> toMap() {
        return values;
    }
}
