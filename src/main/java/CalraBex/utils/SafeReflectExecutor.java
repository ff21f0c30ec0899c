package CalraBex.utils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import sybeLia.DevTools;

/**
 * Calls a method named by strings, so licence code can reach the main program without linking to
 * it. The method is chosen by name and by arguments that fit its parameters (a Boolean fits a
 * boolean). A missing class or method is logged and gives null; an IOException thrown by the
 * called method is passed on, as is any unchecked exception.
 */
public class SafeReflectExecutor {

    public static Object callStatic(String className, String methodName, Object... args) throws IOException {
        try {
            Class<?> c = Class.forName(className);
            return invoke(c, null, methodName, args);
        } catch (ClassNotFoundException ex) {
            DevTools.recordLog("SafeReflectExecutor: class not found: " + className);
            return null;
        }
    }

    /** Gets the instance from a static getter of the class, then calls the method on it. */
    public static Object execute(String className, String staticGetter, String methodName, Object... args) throws IOException {
        try {
            Class<?> c = Class.forName(className);
            Object target = invoke(c, null, staticGetter);
            return target == null ? null : invoke(c, target, methodName, args);
        } catch (ClassNotFoundException ex) {
            DevTools.recordLog("SafeReflectExecutor: class not found: " + className);
            return null;
        }
    }

    private static Object invoke(Class<?> c, Object target, String methodName, Object... args) throws IOException {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(methodName) && (target != null || Modifier.isStatic(m.getModifiers())) && fits(m.getParameterTypes(), args)) {
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException ex) {
                    Throwable cause = ex.getCause();
                    if (cause instanceof IOException) {
                        throw (IOException) cause;
                    }
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    DevTools.recordLog("SafeReflectExecutor: " + c.getName() + "." + methodName + " failed: " + cause);
                    return null;
                } catch (IllegalAccessException ex) {
                    DevTools.recordLog("SafeReflectExecutor: " + ex);
                    return null;
                }
            }
        }
        DevTools.recordLog("SafeReflectExecutor: no method " + c.getName() + "." + methodName + " for these arguments");
        return null;
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i].isPrimitive() ? wrapper(types[i]) : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrapper(Class<?> primitive) {
        return java.lang.invoke.MethodType.methodType(primitive).wrap().returnType();
    }
}
