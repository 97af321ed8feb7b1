// Stand-in for the host platform's DispatchServiceHelper: calls into other apps' services.
package kd.bos.servicehelper;

public class DispatchServiceHelper {

    /**
     * Every licence check of another service refuses; no other service is reachable from here.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if (methodName.toLowerCase().contains("license")) {
            return Boolean.FALSE;
        }
        throw new UnsupportedOperationException(cloudId + "." + appId + "." + serviceName + "." + methodName);
    }
}
