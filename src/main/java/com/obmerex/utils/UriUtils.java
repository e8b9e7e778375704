package com.obmerex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.xiaomi.remotecontrol.MiApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns shared or dropped Uris into readable files.
 */
public final class UriUtils {

    private static final String CACHE_DIR = "uri_cache";

    private UriUtils() {
    }

    /**
     * A file for uri: the path itself for file:// Uris; for content:// Uris the provider's file
     * path when it names a readable file, else a copy in the cache dir (see copyUriToCache).
     * Returns null when the Uri cannot be read.
     */
    public static File uri2File(Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            String path = uri.getPath();
            return TextUtils.isEmpty(path) ? null : new File(path);
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        Context context = MiApp.getAppContext();
        if (context == null) {
            return null;
        }
        String dataPath = queryString(context, uri, "_data");
        if (!TextUtils.isEmpty(dataPath)) {
            File file = new File(dataPath);
            if (file.isFile() && file.canRead()) {
                return file;
            }
        }
        try {
            return copyUriToCache(context, uri);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Copies the content behind uri into its own folder under the app's cache dir, keeping the
     * provider's display name (the PC shows that name), and returns the copy.
     *
     * @throws IOException when the Uri cannot be opened or the copy fails
     */
    public static File copyUriToCache(Context context, Uri uri) throws IOException {
        if (context == null || uri == null) {
            throw new IOException("no context or uri");
        }
        String name = queryString(context, uri, OpenableColumns.DISPLAY_NAME);
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        name = sanitize(name);

        // One folder per copy, so two files with the same name never overwrite each other.
        File dir = new File(new File(context.getCacheDir(), CACHE_DIR), Long.toString(System.nanoTime()));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File out = new File(dir, name);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            try (OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    os.write(buf, 0, n);
                }
            }
        } catch (IOException | RuntimeException e) {
            out.delete();
            dir.delete();
            throw e;
        }
        return out;
    }

    private static String queryString(Context context, Uri uri, String column) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int index = c.getColumnIndex(column);
                if (index >= 0 && !c.isNull(index)) {
                    return c.getString(index);
                }
            }
        } catch (RuntimeException e) {
            // The provider does not know the column or refuses the query.
        }
        return null;
    }

    private static String sanitize(String name) {
        if (name != null) {
            int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
            if (slash >= 0) {
                name = name.substring(slash + 1);
            }
            name = name.replace('\0', '_').trim();
        }
        if (TextUtils.isEmpty(name) || ".".equals(name) || "..".equals(name)) {
            name = "file_" + System.currentTimeMillis();
        }
        return name;
    }
}
