/*
 * Asks the media scanner to index one file. scan() creates an instance whose constructor connects.
 * The connected callback then requests the scan, and the completion callback logs the result and
 * disconnects.
 */
package com.xiaomi.remotecontrol.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.xiaomi.remotecontrol.MiApp;

public class MediaFileScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private static final String TAG = "MediaFileScanner";

    public static void scan(String filePath) {
        // Null or empty paths are logged and dropped before any connection is opened.
        if (TextUtils.isEmpty(filePath)) {
            GLog.e(TAG, "The filePath is empty, Skip!");
            return;
        }
        new MediaFileScanner(MiApp.getAppContext(), filePath);
    }

    private final MediaScannerConnection mConnection;
    private final String mFile;

    public MediaFileScanner(Context context, String filePath) {
        mFile = filePath;
        mConnection = new MediaScannerConnection(context, this);
        mConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        mConnection.scanFile(mFile, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        GLog.i(TAG, "onScanCompleted path: " + path + ", uri: " + uri);
        mConnection.disconnect();
    }

}
