// Stand-in for the host platform's DeleteServiceHelper: removes the objects that pass the filters.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : Store.query(entity, Arrays.asList(filters), null)) {
            count += Store.delete(entity, row.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
