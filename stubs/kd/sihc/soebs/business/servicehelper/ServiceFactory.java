// Stand-in for the base-service app's ServiceFactory: one instance of each of its services.
package kd.sihc.soebs.business.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        return (T) SERVICES.computeIfAbsent(serviceClass, type -> {
            try {
                return type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("service " + type.getName(), e);
            }
        });
    }
}
