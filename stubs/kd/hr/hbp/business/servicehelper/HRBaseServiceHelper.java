// Stand-in for the HR platform's HRBaseServiceHelper: the store helpers bound to one entity.
package kd.hr.hbp.business.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return Store.newObject(entityName);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, selectFields, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, null, filters);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, null, filters);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    /** The object of that pk, or null. */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return Store.load(entityName, pk);
    }
}
