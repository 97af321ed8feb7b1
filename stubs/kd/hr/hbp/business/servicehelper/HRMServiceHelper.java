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

    /**
     * hbpm IStandardPositionQueryService.queryStandardPositionByOrg([org ids]) gives {"data": [{"orgId", "exist",
     * "standardPositions"}]}: for each org, the standard positions (hbpm_stposition) the store holds under it (adminorg).
     */
    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        if (!"hbpm".equals(appId) || !"IStandardPositionQueryService".equals(serviceName) || !"queryStandardPositionByOrg".equals(methodName)) {
            throw new UnsupportedOperationException(cloudId + "." + appId + "." + serviceName + "." + methodName);
        }
        List<Map<String, Object>> data = new java.util.ArrayList<>();
        for (Long orgId : (List<Long>) args[0]) {
            DynamicObject[] positions = BusinessDataServiceHelper.load("hbpm_stposition", "id,name,adminorg",
                    new QFilter("adminorg", "=", orgId).toArray());
            Map<String, Object> item = new HashMap<>();
            item.put("orgId", orgId);
            item.put("exist", positions.length > 0);
            item.put("standardPositions", new java.util.ArrayList<>(java.util.Arrays.asList(positions)));
            data.add(item);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        return result;
    }
}
