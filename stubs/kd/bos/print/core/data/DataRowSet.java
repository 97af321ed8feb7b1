// Stand-in for the host platform's print DataRowSet: one row of a print data source, its fields by key.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.Field;

public class DataRowSet {

    private final Map<String, Field> fields = new LinkedHashMap<>();

    public Field getField(String key) {
        return fields.get(key);
    }

    public void put(String key, Field field) {
        fields.put(key, field);
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    public kd.bos.print.core.data.field.CollectionField getCollectionField(String key) {
        return (kd.bos.print.core.data.field.CollectionField) fields.get(key);
    }
}
