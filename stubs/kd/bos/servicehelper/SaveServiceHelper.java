// Stand-in for the host platform's SaveServiceHelper: writes objects to the store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            pks[i] = Store.save(objects[i]);
        }
        return pks;
    }
}
