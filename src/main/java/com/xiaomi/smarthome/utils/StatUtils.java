/*
 * Static helpers that read a whole InputStream into a byte array, report whether the active
 * network is available through the app context's ConnectivityManager, and build a
 * "plugin.<first>.<second>" name string.
 */
package com.xiaomi.smarthome.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.xiaomi.smarthome.library.MiJiaEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StatUtils {
    private static int BUFFER_SIZE = 4096;

    /**
     * The stream is read to its end but not closed, so the caller still owns it.
     */
    public static byte[] readAll(InputStream input)
            throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        pipeAll(input, output);
        return output.toByteArray();
    }

    private static void pipeAll(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        // read blocks until at least one byte is available, so the loop ends only when it returns
        // a negative count at end of stream.
        while (true) {
            int read = input.read(buffer, 0, BUFFER_SIZE);
            if (read < 0) {
                break;
            }
            output.write(buffer, 0, read);
        }
    }

    /**
     * Any exception during the lookup, including a missing context or service, is swallowed and
     * reported as false, as is a null active network.
     */
    public static boolean isNetActiveAndAvailable() {
        boolean available = false;
        try {
            NetworkInfo networkInfo = ((ConnectivityManager) MiJiaEnvironment.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isAvailable()) {
                available = true;
            }
        } catch (Exception e) {
        }
        return available;
    }

    /**
     * For example, first 12 and second 3 give "plugin.12.3".
     */
    public static final String getDeveloperName(long first, long second) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("plugin.");
        stringBuilder.append(first);
        stringBuilder.append(".");
        stringBuilder.append(second);
        return stringBuilder.toString();
    }
}
