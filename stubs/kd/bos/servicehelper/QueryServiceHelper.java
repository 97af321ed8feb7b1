// Stand-in for the host platform's QueryServiceHelper: flat rows of the selected fields from the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.FormMeta;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Store.select(entity, selectFields, Store.query(entity, filters == null ? null : Arrays.asList(filters), orderBy));
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Rows of the selected fields ("path [as] alias") of the entity's stored objects. A path through a
     * multi-valued field gives one row per value; a referenced object gives its id, and an empty reference
     * that the entity's metadata names under "fields" reads as 0, as the database holds it.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        JSONObject references = FormMeta.load(entityName).section("fields");
        List<String[]> selects = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+(as\\s+)?");
            selects.add(new String[]{parts[0], parts[parts.length - 1]});
            names.add(parts[parts.length - 1]);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        // Every row is built in memory before the DataSet is made, where the platform's
        // queryDataSet reads its rows from the database as the DataSet is iterated.
        for (DynamicObject object : Store.query(entityName, filters == null ? Collections.emptyList() : Arrays.asList(filters), orderBys)) {
            List<Map<String, Object>> expanded = Collections.singletonList(new LinkedHashMap<>());
            for (String[] select : selects) {
                List<Object> values = new ArrayList<>();
                collect(object, select[0], values);
                if (values.isEmpty()) {
                    values.add(null);
                }
                boolean reference = references.containsKey(select[0].replaceAll("\\.id$", ""));
                List<Map<String, Object>> next = new ArrayList<>();
                for (Map<String, Object> row : expanded) {
                    for (Object value : values) {
                        Map<String, Object> copy = new LinkedHashMap<>(row);
                        Object plain = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                        copy.put(select[1], plain == null && reference ? Long.valueOf(0L) : plain);
                        next.add(copy);
                    }
                }
                expanded = next;
            }
            rows.addAll(expanded);
        }
        return new DataSet(names, rows);
    }

    private static void collect(Object source, String path, List<Object> out) {
        if (source instanceof Collection) {
            for (Object item : (Collection<?>) source) {
                collect(item, path, out);
            }
            return;
        }
        DynamicObject object = (DynamicObject) source;
        int dot = path.indexOf('.');
        Object head = object.get(dot > 0 ? path.substring(0, dot) : path);
        if (dot > 0 && (head instanceof DynamicObject || head instanceof Collection)) {
            collect(head, path.substring(dot + 1), out);
        } else {
            out.add(dot > 0 ? object.get(path) : head);
        }
    }
}
