// Stand-in for the HR platform's HRMServiceHelper: calls to the HR master-data services, answered from the store.
package kd.hr.hbp.business.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HRMServiceHelper {

    /**
     * hrpi IHRPIPersonService.getUserIdByPersonInfo({"person": [person ids]}) gives {"data": {person id: {"user":
     * user id}}} for the persons that the store's person-user relations (hrpi_personuserrel: person, user) hold.
     */
    @SuppressWarnings("unchecked")
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        if (!"hrpi".equals(appId) || !"IHRPIPersonService".equals(serviceName) || !"getUserIdByPersonInfo".equals(methodName)) {
            throw new UnsupportedOperationException(appId + "." + serviceName + "." + methodName);
        }
        List<Long> personIds = ((Map<String, List<Long>>) args[0]).get("person");
        Map<Long, Map<String, Long>> data = new HashMap<>();
        QFilter filter = new QFilter("person", "in", personIds);
        for (DynamicObject relation : BusinessDataServiceHelper.load("hrpi_personuserrel", "person,user", filter.toArray())) {
            Map<String, Long> user = new HashMap<>();
            user.put("user", DynamicObject.toLong(relation.get("user")));
            data.put(DynamicObject.toLong(relation.get("person")), user);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        return result;
    }
}
