/*
 * Provides reflection helpers. toInvocationHandler wraps an object in a handler that, on each
 * call, looks up the same-named class and method in the object's own class loader and invokes it.
 * createProxy exposes such a handler as an interface proxy. isFeatureEnabled matches a name in a
 * list, and also accepts a ":dev" variant on eng or userdebug builds.
 */
package reflection;

import android.os.Build;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

public abstract class ProxyUtils {
    private static class DelegatingHandler implements InvocationHandler {
        private final Object target;
        public DelegatingHandler(Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            ClassLoader loader = target.getClass().getClassLoader();
            try {
                Method resolved = resolveMethod(method, loader);
                return resolved.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Unwraps the exception so that callers of the proxy see the target's own
                // exception instead of InvocationTargetException.
                throw e.getTargetException();
            } catch (ReflectiveOperationException e) {
                // Lookup failures become unchecked, because a proxy may throw only what the
                // interface method declares.
                throw new RuntimeException("Reflection failed for method " + method, e);
            }
        }
    }

    public static <T> T createProxy(Class<T> iface, InvocationHandler handler) {
        // Returning null here means a null delegate passed through toInvocationHandler yields a
        // null proxy rather than a failure.
        if (handler == null) return null;
        return iface.cast(Proxy.newProxyInstance(
                ProxyUtils.class.getClassLoader(),
                new Class[]{iface},
                handler));
    }

    public static boolean isFeatureEnabled(Collection<String> featureList, String name) {
        if (featureList.contains(name)) return true;
        // Example: with ["x:dev"], the name "x" is enabled only on eng or userdebug builds, while
        // ["x"] enables it everywhere.
        if (isDebugBuild() && featureList.contains(name + ":dev")) return true;
        return false;
    }

    public static InvocationHandler toInvocationHandler(Object delegate) {
        if (delegate == null) return null;
        return new DelegatingHandler(delegate);
    }

    /**
     * getDeclaredMethod finds only methods declared in that exact class, not inherited ones. The
     * parameter types come from the caller's loader, so they must be the same Class objects the
     * target uses, or NoSuchMethodException is thrown.
     */
    public static Method resolveMethod(Method method, ClassLoader targetLoader)
        throws ClassNotFoundException, NoSuchMethodException {
        Class<?> targetClass = Class.forName(
                method.getDeclaringClass().getName(), true, targetLoader);
        Class<?>[] paramTypes = method.getParameterTypes();
        return targetClass.getDeclaredMethod(method.getName(), paramTypes);
    }

    private static boolean isDebugBuild() {
        // This is the device's build type, not the app's debuggable flag.
        String type = Build.TYPE;
        return "eng".equals(type) || "userdebug".equals(type);
    }
}
