/*
 * Wraps Java reflection so callers can load classes and look up and use methods, constructors and
 * fields by name, with every checked reflection exception rethrown as ReflectionException. Lookups
 * call setAccessible, so private members can be used, and method and field lookups also search
 * superclasses. The Context helpers load classes from another installed package through a package
 * context that includes its code.
 */
package com.velnenor.areffect;

import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection utilities.
 */
final class ReflectionUtil {

    /**
     * Initializes the class and uses the caller's class loader.
     */
    public static Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new ReflectionException(e);
        }
    }

    public static Class<?> loadClass(final String className, final boolean initializeClass,
            final ClassLoader loader) {
        try {
            return Class.forName(className, initializeClass, loader);
        } catch (final ClassNotFoundException e) {
            throw new ReflectionException(e);
        }
    }

    /**
     * Tries getDeclaredMethod on each class up to Object with exact parameter types; if no class
     * declares it, the NoSuchMethodException from the topmost class is wrapped.
     */
    public static Method findMethod(Class<?> klass, String name, Class<?>... argTypes) {
        try {
            Method method = klass.getDeclaredMethod(name, argTypes);
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            Class<?> superClass = klass.getSuperclass();
            if (superClass != null) {
                return findMethod(superClass, name, argTypes);
            }
            throw new ReflectionException(e);
        }
    }

    public static Field findField(Class<?> klass, String name) {
        try {
            Field field = klass.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            Class<?> superClass = klass.getSuperclass();
            if (superClass != null) {
                return findField(superClass, name);
            }
            throw new ReflectionException(e);
        }
    }

    /**
     * Searches only klass itself, not its superclasses.
     */
    public static <E> Constructor<E> findConstructor(Class<E> klass, Class<?>... argTypes) {
        try {
            Constructor<E> constructor = klass.getDeclaredConstructor(argTypes);
            constructor.setAccessible(true);
            return constructor;
        } catch (NoSuchMethodException e) {
            throw new ReflectionException(e);
        }
    }

    public static void setFieldValue(Object target, Field field, Object value) {
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        }
    }

    public static Object getFieldValue(Object target, Field field) {
        try {
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        }
    }

    public static int getFieldInt(Object target, Field field) {
        try {
            return field.getInt(target);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        }
    }

    /**
     * A null target invokes a static method; an exception thrown inside the invoked method arrives
     * wrapped twice and is reached through getCause.
     */
    public static Object invokeMethod(Object target, Method method, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            throw new ReflectionException(e);
        }
    }

    public static Object invokeStaticMethod(Method method, Object... args) {
        return invokeMethod(null, method, args);
    }

    public static <E> E newInstance(Constructor<E> constructor, Object... args) {
        try {
            return constructor.newInstance(args);
        } catch (InstantiationException e) {
            throw new ReflectionException(e);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            throw new ReflectionException(e);
        }
    }

    /**
     * Needs a no-argument constructor, which may be private.
     */
    public static <E> E createInstance(Class<E> klass) {
        try {
            Constructor<E> constructor = klass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new ReflectionException(e);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        } catch (InstantiationException e) {
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            throw new ReflectionException(e);
        }
    }

    /**
     * Reads the value of the named field of target, looked up through its superclasses.
     */
    public static Object invokeByName(Object target, String name) {
        final Field field = findField(target.getClass(), name);
        return getFieldValue(target, field);
    }

    public static Object invokeStaticByName(Class<?> klass, String name) {
        final Field field = findField(klass, name);
        return getFieldValue(null, field);
    }

    /**
     * Parameter types come from the arguments' runtime types: Integer 8 selects m(int), not
     * m(Integer). A String argument selects exactly m(String), and no arguments selects a
     * no-argument method.
     */
    public static Object invokeStaticWithArgs(Class<?> klass, String name, Object... args) {
        return invokeMethod(null, findMethod(klass, name, argTypesOf(args)), args);
    }

    public static Object newInstanceByName(String className, Object... args) {
        final Constructor<?> constructor = findConstructor(loadClass(className), argTypesOf(args));
        return newInstance(constructor, args);
    }

    /** Returns the array of type classes from the specified argument objects. */
    private static Class<?>[] argTypesOf(Object... args) {

        // Boxed primitives map to primitive classes and everything else to its own class, so a
        // null argument throws NullPointerException.
        final Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; ++i) {
            final Object arg = args[i];
            types[i] = arg instanceof Byte ? byte.class
                    : arg instanceof Short ? short.class
                            : arg instanceof Integer ? int.class
                                    : arg instanceof Long ? long.class
                                            : arg instanceof Float ? float.class
                                                    : arg instanceof Double ? double.class
                                                            : arg instanceof Boolean ? boolean.class
                                                                    : arg instanceof Character ? char.class
                                                                            : arg.getClass();
        }

        return types;
    }

    public static Context createPackageContext(Context context, String packageName) {
        try {
            // CONTEXT_INCLUDE_CODE gives a class loader for the other package's code, and
            // CONTEXT_IGNORE_SECURITY allows that regardless of security restrictions.
            final Context packageContext = context.createPackageContext(packageName,
                                                                        Context.CONTEXT_IGNORE_SECURITY |
                                                                        Context.CONTEXT_INCLUDE_CODE);
            return packageContext;
        } catch (final PackageManager.NameNotFoundException e) {
            throw new ReflectionException(e);
        }
    }

    /**
     * Loads a class of the same name through the other context's class loader without initializing
     * it, so the result may be a different Class than klass.
     */
    public static Class<?> loadClass(Class<?> klass, Context context) {
        return loadClass(klass.getName(), false, context.getClassLoader());
    }

    public static Class<?> loadClass(String klassName, Context context) {
        return loadClass(klassName, false, context.getClassLoader());
    }
}
