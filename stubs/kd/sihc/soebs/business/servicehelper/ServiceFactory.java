// Stand-in for the base-service app's ServiceFactory: one instance of each of its services.
package kd.sihc.soebs.business.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        Object service = SERVICES.get(serviceClass);
        if (service == null) {
            // Created outside the map's lock: a service whose fields ask for other services may be made here.
            try {
                service = serviceClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("service " + serviceClass.getName(), e);
            }
            Object earlier = SERVICES.putIfAbsent(serviceClass, service);
            service = earlier == null ? service : earlier;
        }
        return (T) service;
    }
}
