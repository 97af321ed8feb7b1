// Stand-in for the host platform's DispatchServiceHelper: calls into other apps' services.
package kd.bos.servicehelper;

public class DispatchServiceHelper {

    /**
     * Every licence check of another service refuses; of the others, the HR person service answers from the store.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if (methodName.toLowerCase().contains("license")) {
            return Boolean.FALSE;
        }
        if ("getPersonBaseInfo".equals(methodName)) {
            return personBaseInfo(params[0]);
        }
        throw new UnsupportedOperationException(cloudId + "." + appId + "." + serviceName + "." + methodName);
    }

    /** The HR person service's base information of a person in the store: name and gender (its name). */
    private static java.util.Map<String, Object> personBaseInfo(Object personId) {
        kd.bos.dataentity.entity.DynamicObject person = kd.bos.host.Store.load("hrpi_person", personId);
        java.util.Map<String, Object> info = new java.util.HashMap<>();
        if (person != null) {
            info.put("name", person.getString("name"));
            info.put("gender", person.get("gender") instanceof kd.bos.dataentity.entity.DynamicObject ? person.getString("gender.name") : person.get("gender"));
        }
        return info;
    }
}
