package com.xiaomi.smarthome.core.server;

import java.lang.reflect.Constructor;

public class ReflectUtils {

    /**
     * A new instance made with clazz's no-argument constructor (also a private one).
     *
     * @throws Exception when clazz has no such constructor or it throws
     */
    public static <T> T getInstance(Class<T> clazz) throws Exception {
        Constructor<T> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
