package kd.sihc.soefam.business.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out one instance of each of the app's services.
 */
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
