// Stand-in for the base-service app's CadreInfoConsumerHelper: the cadre records of employees, from the store.
package kd.sihc.soebs.business.message.apiconsumer.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Cadre records (soebs_cadrefile: employee, cadrecategory, datastatus) of the base-service app.
 */
public class CadreInfoConsumerHelper {

    /** The cadre records in effect (datastatus 1) of the given employees. */
    public static DynamicObject[] getCadreByEmployeeIdsEffect(List<Long> employeeIds) {
        QFilter filter = new QFilter("employee.id", "in", employeeIds).and(new QFilter("datastatus", "=", "1"));
        return BusinessDataServiceHelper.load("soebs_cadrefile", "employee,cadrecategory", filter.toArray());
    }
}
