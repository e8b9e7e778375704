package com.obmerex.utils;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URLConnection;
import java.util.Locale;

/**
 * File name helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The extension of the last path segment, lower case and without the dot: "a/b/Report.PDF"
     * gives "pdf". A name without a dot (or ending in one, or a dot-file like ".profile") gives "".
     */
    public static String getFileExtension(String path) {
        if (path == null) {
            return "";
        }
        String name = path;
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        int dot = name.lastIndexOf('.');
        if (dot <= 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * The MIME type for the file's extension ("image/png" for "a.png"), or the any-type wildcard
     * when it is not known, so an ACTION_VIEW chooser still lists every app.
     */
    public static String getMIMEType(File file) {
        String any = "*/*";
        if (file == null) {
            return any;
        }
        String ext = getFileExtension(file.getName());
        if (ext.isEmpty()) {
            return any;
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (type == null) {
            type = URLConnection.getFileNameMap().getContentTypeFor("f." + ext);
        }
        return type == null ? any : type;
    }
}
