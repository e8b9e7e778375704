package com.xiaomi.smarthome.library.common.util;

import java.lang.reflect.Method;

/**
 * Calls methods by name, including hidden ones.
 */
public class Reflector {

    /**
     * An argument with the parameter type to look the method up with (the value may be null).
     */
    public static class TypedObject {
        private final Object object;
        private final Class<?> type;

        public TypedObject(Object object, Class<?> type) {
            this.object = object;
            this.type = type;
        }

        public Object getObject() {
            return object;
        }

        public Class<?> getType() {
            return type;
        }
    }

    /**
     * Calls target's method name (declared in its class or a superclass) with args; returns its
     * result, or null when there is no such method or the call throws.
     */
    public static Object invokeMethodExceptionSafe(Object target, String name, TypedObject... args) {
        if (target == null || name == null) {
            return null;
        }
        Class<?>[] types = new Class<?>[args == null ? 0 : args.length];
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = args[i].getType();
            values[i] = args[i].getObject();
        }
        for (Class<?> clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Method method = clazz.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method.invoke(target, values);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (Throwable e) {
                return null;
            }
        }
        return null;
    }
}
