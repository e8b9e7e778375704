/*
 * Reads and writes file-transfer records through a content provider rather than a direct database
 * handle. Two URIs are built from the provider authority and the table names: one for per-file
 * rows and one for the global row. Each method builds a selection, calls the ContentResolver and
 * turns exceptions into a 0 or false return. Per-file rows are keyed by file index together with a
 * send flag: getAllSendFileInfo selects 1 and getRcvFileInfo selects 0. The global row is the one
 * whose global index is 0.
 */
package com.melrino.mipad.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.melrino.mipad.data.entity.FileGlobal;
import com.melrino.mipad.data.entity.FileTransferInfo;
import com.orhanobut.logger.Logger;

public class CmnDBAdapter {
    private static final String FILE_GLOBAL_TABLE_NAME = "file_global";
    private static final String FILE_INFO_NAME = "file_info";

    static String THIS_FILE = "CmnDBAdapter";

    static final String PROVIDER_NAME = "com.melrino.mipad.common.FileDataProvider";

    static final String fileInfoURL = "content://" + PROVIDER_NAME
            + "/"
            + FILE_INFO_NAME;

    static final String globalURL = "content://" + PROVIDER_NAME
            + "/"
            + FILE_GLOBAL_TABLE_NAME;

    private final Context context;

    public CmnDBAdapter(Context context) {
        this.context = context;
    }

    public CmnDBAdapter open() {
        // Nothing to open; all access goes through the content provider
        return this;
    }

    public void close() {
        // do nothing here
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    public long insertFileInfo(FileTransferInfo info) {
        Log.d(THIS_FILE, "insertFileInfo, entered");

        Uri uri = Uri.parse(fileInfoURL);

        ContentValues initialValues = info.getContentValues();

        // insert's returned Uri is not checked, so 1 means only that no exception was thrown, not
        // that a row was stored.
        try {
            context.getContentResolver().insert(uri, initialValues);
        } catch (Exception e) {
            Logger.d("insertFileInfo, insert failed, clip:" + info.getName());
            Logger.d(Log.getStackTraceString(e));
            return 0;
        }

        return 1;
    }

    public long insertFileGlobal(FileGlobal advC) {
        Logger.d("insertFileGlobal, entered, advC: " + advC.toString());

        Uri uri = Uri.parse(globalURL);

        ContentValues initialValues = advC.getContentValues();

        try {
            context.getContentResolver().insert(uri, initialValues);
        } catch (Exception e) {
            Logger.d("insertFileGlobal, insert failed");
            Logger.d(Log.getStackTraceString(e));
            return 0;
        }

        return 1;
    }

    public FileGlobal getFileGlobal() {
        Uri uri = Uri.parse(globalURL);

        // ROWID AS _id supplies the _id column Android cursors conventionally carry; the fields
        // below are read back by name, not by the numbered position.
        String[] projection = new String[]{
                "ROWID AS _id",  //0
                FileGlobal.FIELD_DATE_STR,  //1
                FileGlobal.FIELD_INDEX,  //2
                FileGlobal.FIELD_FILE_LIMIT,  //3
        };

        // Selects the global row by FIELD_GLOBAL_INDEX = 0; that column is filtered on but not
        // projected, so it is not read back.
        String selection = FileGlobal.FIELD_GLOBAL_INDEX + "=?";
        String[] whereArgs = {
                "0"
        };

        Cursor c = context.getContentResolver().query(uri, projection, selection, whereArgs, null);
        if (c == null) {
            Logger.d("getFileGlobal, failed to get FileGlobal");
            return null;
        }

        FileGlobal advClipboard;

        // No matching row yields null, the same as a null cursor, so callers cannot tell a missing
        // row from a failed query.
        if (c.getCount() == 0) {
            Logger.d("getFileGlobal, failed to get FileGlobal");
            advClipboard = null;
        } else {
            c.moveToFirst();

            int seq_value = c.getInt(c.getColumnIndex(FileGlobal.FIELD_INDEX));
            String date_str = c.getString(c.getColumnIndex(FileGlobal.FIELD_DATE_STR));
            int limit_value = c.getInt(c.getColumnIndex(FileGlobal.FIELD_FILE_LIMIT));

            // Constructor argument order is date string, limit, sequence, which differs from the
            // projection order above.
            advClipboard = new FileGlobal(date_str, limit_value, seq_value);
        }

        if (c != null) {
            c.close();
        }

        return advClipboard;
    }

    public Cursor getAllSendFileInfo(){
        Uri uri = Uri.parse(fileInfoURL);
        String selection = FileTransferInfo.FIELD_SEND + "=?";
        String[] whereArgs = {
                "1"
        };
        String[] projection = new String[]{
                "ROWID AS _id",
                FileTransferInfo.FIELD_FILE_INDEX,
                FileTransferInfo.FIELD_FILE_NAME,
                FileTransferInfo.FIELD_FILE_PATH,
                FileTransferInfo.FIELD_FILE_SIZE,
                FileTransferInfo.FIELD_LAST_ACT_SEQ,
                FileTransferInfo.FIELD_SEND,
        };

        // Returns the open cursor, which may be null; the caller owns it and must close it.
        return context.getContentResolver().query(uri, projection, selection, whereArgs, null);
    }

    public FileTransferInfo getRcvFileInfo(long fileIndex){
        Uri uri = Uri.parse(fileInfoURL);
        String selection = FileTransferInfo.FIELD_FILE_INDEX + "=? AND " + FileTransferInfo.FIELD_SEND + "=?";
        String[] whereArgs = {
                String.valueOf(fileIndex),
                "0"
        };
        String[] projection = new String[]{
                "ROWID AS _id",
                FileTransferInfo.FIELD_FILE_INDEX,
                FileTransferInfo.FIELD_FILE_NAME,
                FileTransferInfo.FIELD_FILE_PATH,
                FileTransferInfo.FIELD_FILE_SIZE,
                FileTransferInfo.FIELD_LAST_ACT_SEQ,
                FileTransferInfo.FIELD_SEND,
        };

        Cursor c = context.getContentResolver().query(uri, projection, selection, whereArgs, null);

        // Closes the cursor before returning null so that an empty result does not leave it open.
        if (c == null || c.getCount() == 0) {
            if (c != null) {
                c.close();
            }
            return null ;
        }

        c.moveToFirst();

        // Copies the first matching row into ContentValues so that FileTransferInfo can be built
        // with its ContentValues constructor; any further matching rows are ignored.
        ContentValues initialValues = new ContentValues();

        initialValues.put(FileTransferInfo.FIELD_FILE_INDEX, c.getInt(c.getColumnIndex(FileTransferInfo.FIELD_FILE_INDEX)));
        initialValues.put(FileTransferInfo.FIELD_FILE_NAME, c.getString(c.getColumnIndex(FileTransferInfo.FIELD_FILE_NAME)));
        initialValues.put(FileTransferInfo.FIELD_FILE_PATH, c.getString(c.getColumnIndex(FileTransferInfo.FIELD_FILE_PATH)));
        initialValues.put(FileTransferInfo.FIELD_FILE_SIZE, c.getLong(c.getColumnIndex(FileTransferInfo.FIELD_FILE_SIZE)));

        initialValues.put(FileTransferInfo.FIELD_LAST_ACT_SEQ, c.getInt(c.getColumnIndex(FileTransferInfo.FIELD_LAST_ACT_SEQ)));
        initialValues.put(FileTransferInfo.FIELD_SEND, c.getInt(c.getColumnIndex(FileTransferInfo.FIELD_SEND)));


        FileTransferInfo info = new FileTransferInfo(initialValues);

        if(c != null){
            c.close();
        }

        return info ;
    }

    /**
     * Changes only the last-act sequence of rows matching both file index and send flag; zero
     * matching rows still returns true.
     */
    public boolean updateFileInfoActSeq(long fileIndex, long lastActSeq, int isSend){
        Uri uri = Uri.parse(fileInfoURL);

        ContentValues values = new ContentValues();
        values.put(FileTransferInfo.FIELD_LAST_ACT_SEQ, lastActSeq);

        String selection = FileTransferInfo.FIELD_FILE_INDEX + "=? AND " + FileTransferInfo.FIELD_SEND + "=?";
        String[] whereArgs = {
                String.valueOf(fileIndex),
                String.valueOf(isSend)
        };
        try {
            context.getContentResolver().update(uri, values, selection, whereArgs);

        } catch (Exception e){
            Logger.d(Log.getStackTraceString(e));
            Logger.d("updateFileInfoActSeq, update status failed, index ="+ fileIndex +", seq=" + lastActSeq +", is_send = " + isSend);
            return false;
        }

        return true;
    }

    public boolean updateFileGlobal(FileGlobal advC) {
        Logger.d("updateFileGlobal, entered : " + advC.toString());

        Uri uri = Uri.parse(globalURL);

        ContentValues initialValues = advC.getContentValues();

        // Targets the same global-index-0 row that getFileGlobal reads; if no such row exists, the
        // update matches nothing and still returns true.
        String selection = FileGlobal.FIELD_GLOBAL_INDEX + "=?";
        String[] whereArgs = {
                "0"
        };

        try {
            context.getContentResolver().update(uri, initialValues, selection, whereArgs);
        } catch (Exception e) {
            Logger.d(Log.getStackTraceString(e));
            Logger.d("updateFileGlobal, failed !");
            return false;
        }
        return true;
    }

    /**
     * The send flag is part of the match, so a sent and a received record with the same file index
     * are deleted independently.
     */
    public boolean deleteConfirmedFileInfo(long file_index, int is_send){
        Uri uri = Uri.parse(fileInfoURL);
        String WHERE_CONDITION = FileTransferInfo.FIELD_FILE_INDEX + "=? AND " + FileTransferInfo.FIELD_SEND + "=?";

        try {
            context.getContentResolver().delete(uri, WHERE_CONDITION, new String[]{
                    file_index + "", is_send + ""
            });
        } catch (Exception e){
            Logger.d(Log.getStackTraceString(e));
            Logger.d("deleteConfirmedFileInfo, failed, index = " + file_index);
            return false;
        }
        return true;
    }

}
