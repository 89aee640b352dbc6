// Stand-in for the workflow scheduler's reflection helpers (not served by any registry): only the
// members this project calls.
package azkaban.common.utils;

import java.lang.reflect.Constructor;

public class Utils {

    public static Class<?> loadClass(String className) {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Class not found: " + className, e);
        }
    }

    /** Calls the public constructor whose parameters accept the given arguments. */
    public static Object callConstructor(Class<?> c, Object[] args) {
        for (Constructor<?> constructor : c.getConstructors()) {
            Class<?>[] types = constructor.getParameterTypes();
            if (types.length != args.length)
                continue;
            boolean matches = true;
            for (int i = 0; i < args.length; i++)
                matches &= args[i] == null || types[i].isInstance(args[i]);
            if (!matches)
                continue;
            try {
                return constructor.newInstance(args);
            } catch (Exception e) {
                throw new IllegalStateException("Could not construct " + c.getName(), e);
            }
        }
        throw new IllegalStateException("No matching constructor in " + c.getName());
    }
}
