package kd.sihc.soefam.business.application.service.lock;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The data locks that forms hold on bills.
 */
public class LockApplicationService {

    /**
     * The locks held on the given bills of an entity for an operation, each with its client and user.
     */
    public static DynamicObject[] checkHasMutex(String entityNumber, List<Object> pkIds, String operationKey) {
        // The entity, the bill ids and the operation must all match. An empty result means no lock
        // is held.
        QFilter filter = new QFilter("entitykey", "=", entityNumber);
        filter.and(new QFilter("dataobjid", "in", pkIds));
        filter.and(new QFilter("operationkey", "=", operationKey));
        // Only the holder's client and user are loaded.
        return BusinessDataServiceHelper.load(MutexHelper.ENTITY, "client,user", filter.toArray());
    }
}
