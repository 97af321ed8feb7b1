// Stand-in for the host platform's EntityMetadataCache: entity types built from the form metadata (kd.bos.host.FormMeta).
package kd.bos.entity;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.FormMeta;

public class EntityMetadataCache {

    /**
     * The entity's fields: each key of the metadata's "captions" (field or entry to its caption), a field named
     * in "fields" as base data of the entity given there, an entry of "entries" with its fields as rows.
     */
    public static MainEntityType getDataEntityType(String entityNumber) {
        FormMeta meta = FormMeta.load(entityNumber);
        BillEntityType type = new BillEntityType(entityNumber);
        type.addProperty(new DynamicProperty("id", 0));
        JSONObject captions = meta.section("captions");
        JSONObject entries = meta.section("entries");
        for (String field : captions.keySet()) {
            if (entries.containsKey(field)) {
                DynamicObjectType rowType = new DynamicObjectType(field);
                rowType.addProperty(new DynamicProperty("id", 0));
                for (Object rowField : entries.getJSONArray(field)) {
                    add(rowType, meta, rowField.toString(), captions);
                }
                EntryProp entry = new EntryProp(field, type.getProperties().size(), rowType);
                entry.setDisplayName(captions.getString(field));
                type.addProperty(entry);
            } else if (meta.entryOf(field) == null) {
                add(type, meta, field, captions);
            }
        }
        return type;
    }

    private static void add(DynamicObjectType type, FormMeta meta, String field, Map<String, Object> captions) {
        String refEntity = meta.section("fields").getString(field);
        int ordinal = type.getProperties().size();
        DynamicProperty property = refEntity == null ? new DynamicProperty(field, ordinal) : new BasedataProp(field, ordinal, refEntity);
        property.setDisplayName((String) captions.get(field));
        type.addProperty(property);
    }
}
