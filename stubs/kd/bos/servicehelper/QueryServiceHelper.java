// Stand-in for the host platform's QueryServiceHelper: flat rows of the selected fields from the store.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
}
