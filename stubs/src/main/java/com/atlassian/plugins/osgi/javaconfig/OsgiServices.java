// Stand-in for the host application's API, which no registry serves: only the members this plug-in calls.
package com.atlassian.plugins.osgi.javaconfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OsgiServices {
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private OsgiServices() {
    }

    /** Hands back the service of that type that the host registered; fails when there is none. */
    public static <T> T importOsgiService(final Class<T> type) {
        final Object service = services.get(type);
        if (service == null) {
            throw new IllegalStateException("The host registered no service of type " + type.getName());
        }
        return type.cast(service);
    }

    /** Called by the host stand-in for each service it offers. */
    public static <T> void register(final Class<T> type, final T service) {
        services.put(type, service);
    }
}
