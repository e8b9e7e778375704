/*
 * Helpers that copy packaged raw resources into the app's private files directory or to an
 * absolute path, register an MP4 with the media scanner, and report free space on the data
 * partition. The three copy methods share writeResource, which streams the resource and closes
 * only its input. The caller's method closes the output, and copyFromPackage deletes a partly
 * written file.
 */
package com.melrino.mipad.service;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.melrino.mipad.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class LibUtils {

    /**
     * Always copies R.raw.config, whatever localPath is; only its file name is used, inside the
     * app's private files directory, and any existing file is overwritten.
     */
    public static void copyAssetsFromPackage(Context ctx, String localPath, Resources resources) throws IOException {
        copyFromPackage(ctx, R.raw.config, new File(localPath).getName(), resources);
    }

    /**
     * The existence check uses the full target path, but the copy goes to the private files
     * directory under the path's file name alone.
     */
    public static void copyIfNotExist(Context ctx, int resourceId, String target, Resources resources) throws IOException {
        File lTarget = new File(target);

        if (!lTarget.exists()) {
            copyFromPackage(ctx, resourceId, lTarget.getName(), resources);
        }
    }

    /**
     * Writes to the full target path and does nothing when that file already exists; the stream is
     * closed even when copying fails.
     */
    public static void copyFileToSdcard(int resourceId, String target, Resources resources) throws IOException {
        File lTarget = new File(target);
        if (!lTarget.exists()) {
            FileOutputStream lOutputStream = new FileOutputStream(target);
            try {
                writeResource(resourceId, resources, lOutputStream);
            } finally {
                lOutputStream.close();
            }
        }
    }

    /** Copies a raw resource into lOutputStream and closes the resource; lOutputStream stays open. */
    private static void writeResource(int resourceId, Resources resources, FileOutputStream lOutputStream) throws IOException {
        InputStream lInputStream = resources.openRawResource(resourceId);
        try {
            int readByte;
            byte[] buff = new byte[8048];
            while ((readByte = lInputStream.read(buff)) != -1) {
                lOutputStream.write(buff, 0, readByte);
            }
            lOutputStream.flush();
        } finally {
            lInputStream.close();
        }
    }

    public static void copyFromPackage(Context ctx, int resourceId, String target, Resources resources) throws IOException {
        // Mode 0 opens a private file and truncates any earlier content.
        FileOutputStream lOutputStream = ctx.openFileOutput(target, 0);
        boolean lDone = false;
        try {
            writeResource(resourceId, resources, lOutputStream);
            // Closing inside the try means a failed close also counts as a failure and leads to
            // the file being deleted.
            lOutputStream.close();
            lDone = true;
        } finally {
            // On any failure the stream is closed quietly and the partial file is removed, and
            // then the original exception propagates.
            if (!lDone) {
                try {
                    lOutputStream.close();
                } catch (IOException ignored) {
                }
                ctx.deleteFile(target);
            }
        }
    }

    public static void refreshAlbumByMediaScannerConnectionMP4(Context ctx, String substring) {
        // Scans a single path as video/mp4; the completion callback does nothing.
        MediaScannerConnection.scanFile(ctx, new String[]{substring}, new String[]{"video/mp4"},
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    public static long getAvailableRom() {
        StatFs localStatFs = new StatFs(Environment.getDataDirectory().getPath());
        long availableRomSize = localStatFs.getBlockSizeLong() * localStatFs.getAvailableBlocksLong();
        // Decimal megabytes, truncated: 5,500,000 available bytes give 5.
        return availableRomSize / 1000 / 1000;
    }

}
