package com.xiaomi.smarthome.library.file;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {

    /**
     * The UTF-8 text of the asset at path; null when there is no such asset.
     */
    public static String loadJSONFromAsset(Context context, String path) {
        if (context == null || path == null) {
            return null;
        }
        try (InputStream in = context.getAssets().open(path)) {
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The UTF-8 text of the file at path; null when it cannot be read.
     */
    public static String readTxtFromFile(String path) {
        if (path == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Creates the (empty) file at path and its missing parent folders; true when it exists
     * afterwards.
     */
    public static boolean createFileIfNotExists(String path) {
        File file = new File(path);
        if (file.exists()) {
            return true;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            return file.createNewFile() || file.exists();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Number of entries in a folder; 0 for a file or an unreadable folder.
     */
    public static int getFileCount(File file) {
        if (file == null || !file.isDirectory()) {
            return 0;
        }
        String[] names = file.list();
        return names == null ? 0 : names.length;
    }

    /**
     * The last part of path ("/a/b.jpg" gives "b.jpg").
     */
    public static String getNameFromFilePath(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf(File.separatorChar);
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /**
     * What follows the last dot of name ("b.jpg" gives "jpg"); "" without a dot.
     */
    public static String getExtensionFromFileName(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
