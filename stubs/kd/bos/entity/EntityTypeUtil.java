// Stand-in for the host platform's EntityTypeUtil: the filter columns of an entity type.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityTypeUtil {

    /** One column ("fieldName", "caption") a field, entry fields as "entry.field"; the primary keys are left out. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (DynamicProperty property : entityType.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                for (DynamicProperty rowProperty : ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType().getProperties()) {
                    if (!"id".equals(rowProperty.getName())) {
                        columns.add(column(property.getName() + "." + rowProperty.getName(), rowProperty.getDisplayName()));
                    }
                }
            } else if (!"id".equals(property.getName())) {
                columns.add(column(property.getName(), property.getDisplayName()));
            }
        }
        return columns;
    }

    private static Map<String, Object> column(String fieldName, String caption) {
        Map<String, Object> column = new HashMap<>();
        column.put("fieldName", fieldName);
        column.put("caption", caption);
        return column;
    }
}
