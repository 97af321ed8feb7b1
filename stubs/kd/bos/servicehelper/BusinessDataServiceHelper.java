// Stand-in for the host platform's BusinessDataServiceHelper: loads whole objects from the store.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return Store.newObject(entity);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    /**
     * selectProperties is ignored here: whole objects come back, where the platform's helper loads
     * only the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entity, filters == null ? null : Arrays.asList(filters), null);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.query(entity, filters == null ? null : Arrays.asList(filters), orderBy);
        return rows.toArray(new DynamicObject[0]);
    }
}
