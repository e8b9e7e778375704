package com.xiaomi.smarthome.library.common.util;

public class CloseUtils {

    /**
     * Closes each non-null argument in order; a failure to close one is ignored and the rest are
     * still closed.
     */
    public static void closeIO(AutoCloseable... closeables) {
        if (closeables == null) {
            return;
        }
        for (AutoCloseable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (Exception e) {
                // nothing more to do with it
            }
        }
    }
}
