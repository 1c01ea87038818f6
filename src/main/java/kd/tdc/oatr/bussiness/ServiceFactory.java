/*
 * Hands out one lazily created instance per service class, kept in a static map for the life of
 * the class loader and built through the class's no-argument constructor on first request.
 */
package kd.tdc.oatr.bussiness;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the services of the business layer: one instance per class, made on first use.
 */
public final class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    private ServiceFactory() {
    }

    /**
     * The synchronized method guards the HashMap so no two callers create instances for the same
     * class; if construction fails, nothing is cached and the next call tries again.
     */
    public static synchronized <T> T getService(Class<T> serviceClass) {
        Object service = SERVICES.get(serviceClass);
        if (service == null) {
            try {
                service = serviceClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + serviceClass.getName(), e);
            }
            SERVICES.put(serviceClass, service);
        }
        return serviceClass.cast(service);
    }
}
