/* Stand-in for the miuix UI library (not served): thin classes over androidx, only the members this app calls. */
package miuix.core.util;

import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Reads system properties through the hidden android.os.SystemProperties.
 */
public class SystemProperties {

    private SystemProperties() {
    }

    /**
     * The property's value, or def when it is unset, empty or cannot be read.
     */
    public static String get(String key, String def) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class);
            String value = (String) get.invoke(null, key);
            return TextUtils.isEmpty(value) ? def : value;
        } catch (Throwable e) {
            return def;
        }
    }
}
