package com.xiaomi.smarthome.framework.plugin;

import android.content.Context;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /**
     * The app's private files folder.
     */
    public static File getAppFilesDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * Writes data to file, replacing its content; true on success.
     */
    public static boolean writeFile(File file, byte[] data) {
        if (file == null || data == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A Parcel holding the bytes of file (as Parcel.marshall wrote them), positioned at 0; null
     * when the file is missing, empty or unreadable. The caller recycles it.
     */
    public static Parcel readParcel(File file) {
        if (file == null || !file.isFile() || file.length() == 0) {
            return null;
        }
        byte[] bytes;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            bytes = out.toByteArray();
        } catch (IOException e) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        parcel.setDataPosition(0);
        return parcel;
    }
}
