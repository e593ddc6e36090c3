// Stand-in for the platform's service dispatch: the factory package's ServiceFactory names the implementation.
package kd.bos.servicehelper;

import java.lang.reflect.Method;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static <T> T invokeService(String factory, String appId, String service, String method, Object... args) {
        try {
            Object impl = Class.forName(factory + ".ServiceFactory").getMethod("getService", String.class).invoke(null, service);
            for (Method m : impl.getClass().getMethods()) {
                // appId is ignored here, while the platform uses it to route the call.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return (T) m.invoke(impl, args);
                }
            }
            throw new IllegalArgumentException("no method " + service + "." + method);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
