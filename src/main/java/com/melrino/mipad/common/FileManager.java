/*
 * Keeps the queue of files to send and the shared size and index record for transfers, both backed
 * by CmnDBAdapter. The constructor loads the FileGlobal record, or inserts a fresh one limited by
 * GlobalConfig's current usage, then getAllSendFile rebuilds outFileList from stored send records.
 * Callers add files with addTransferFile, read the head with getFileInfo after
 * haveMorePendingFileForSending returns true, save progress with saveTransferLastSeq, and finish
 * with confirmFileTransferOk or cancelFileTransfer. fgg is the in-memory copy of the global
 * record; methods that change it write it back through updateFileGlobal.
 */
package com.melrino.mipad.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melrino.mipad.activity.GlobalConfig;
import com.melrino.mipad.data.entity.FileGlobal;
import com.melrino.mipad.data.entity.FileTransferInfo;
import com.melrino.mipad.event.FileTransferOpenFailEvent;
import com.orhanobut.logger.Logger;

import java.util.Vector;

import org.greenrobot.eventbus.EventBus;

public class FileManager {
    private static final String THIS_FILE = "FileManager";
    private Context cxt;
    private FileGlobal fgg;

    /**
     * Each Vector call is synchronized on its own, but a size check followed by remove or
     * firstElement is not one atomic step.
     */
    private Vector<FileTransferInfo> outFileList; //index 为0的文件，一定是当前正在发向远端的文件

    private CmnDBAdapter myDataBase;

    public FileManager(Context context) {
        cxt = context;
        outFileList = new Vector<FileTransferInfo>();
        myDataBase = new CmnDBAdapter(context);

        fgg = myDataBase.getFileGlobal();

        // No stored record yet, so one is created with the current usage as its limit and saved
        // before anything reads it.
        if (fgg == null) {
            fgg = new FileGlobal();
            long currentUsage = GlobalConfig.getInstance().getCurrentUsage();
            fgg.setLimitSize(currentUsage);
            myDataBase.insertFileGlobal(fgg);
        }

        // Runs once per instance; outFileList is not cleared first, so another call would append
        // the same rows again.
        getAllSendFile();
        Logger.d("enter here, 20241026 fgg = " + fgg.toString());
    }

    /**
     * The record is persisted only when fgg accepts the size, so a rejected request leaves the
     * stored record unchanged.
     */
    public boolean canSendMoreFile(long size) {
        boolean isOk = fgg.canSendMoreFile(size);
        if (isOk) {
            myDataBase.updateFileGlobal(fgg);
        }
        return isOk;
    }

    public long getRemainSize() {
        return fgg.getRemainLimitSize();
    }

    public long getFileIndex() {
        long index = fgg.getIndex();
        // fgg is saved right after reading the index, so whatever getIndex changed in it is kept
        // across restarts.
        myDataBase.updateFileGlobal(fgg);
        return index;
    }

    public FileTransferInfo checkExistedReceivedFile(long file_index) {
        FileTransferInfo fileTransferInfo = myDataBase.getRcvFileInfo(file_index);
        return fileTransferInfo;
    }

    public void getAllSendFile() {
        Cursor allSendFileInfoCursor = myDataBase.getAllSendFileInfo();
        // A null or empty cursor means nothing to queue; the cursor is closed before returning.
        if (allSendFileInfoCursor == null || allSendFileInfoCursor.getCount() == 0) {
            if (allSendFileInfoCursor != null) {
                allSendFileInfoCursor.close();
            }
            return;
        }

        ContentValues contentValues;
        FileTransferInfo fti;
        // Each row is copied into ContentValues so the FileTransferInfo constructor builds the
        // entry the same way as for other rows.
        while (allSendFileInfoCursor.moveToNext()) {

            contentValues = new ContentValues();
            contentValues.put(FileTransferInfo.FIELD_FILE_INDEX,
                    allSendFileInfoCursor.getInt(allSendFileInfoCursor.getColumnIndex(FileTransferInfo.FIELD_FILE_INDEX)));

            contentValues.put(FileTransferInfo.FIELD_FILE_NAME,
                    allSendFileInfoCursor.getString(allSendFileInfoCursor.getColumnIndex(FileTransferInfo.FIELD_FILE_NAME)));

            contentValues.put(FileTransferInfo.FIELD_FILE_PATH,
                    allSendFileInfoCursor.getString(allSendFileInfoCursor.getColumnIndex(FileTransferInfo.FIELD_FILE_PATH)));

            contentValues.put(FileTransferInfo.FIELD_FILE_SIZE,
                    allSendFileInfoCursor.getLong(allSendFileInfoCursor.getColumnIndex(FileTransferInfo.FIELD_FILE_SIZE)));

            contentValues.put(FileTransferInfo.FIELD_LAST_ACT_SEQ,
                    allSendFileInfoCursor.getInt(allSendFileInfoCursor.getColumnIndex(FileTransferInfo.FIELD_LAST_ACT_SEQ)));

            contentValues.put(FileTransferInfo.FIELD_SEND,
                    allSendFileInfoCursor.getInt(allSendFileInfoCursor.getColumnIndex(FileTransferInfo.FIELD_SEND)));

            fti = new FileTransferInfo(contentValues);

            // Three cases: no file_md5 means the file could not be opened, a non-null file is
            // queued, and anything else is only logged.
            if(fti.file_md5 == null) {
                EventBus.getDefault().post(new FileTransferOpenFailEvent(fti));
                // The row is deleted as a send record, its size is given back to the limit and the
                // updated record is saved.
                myDataBase.deleteConfirmedFileInfo(fti.file_index, 1);
                fgg.minusLimitSize(fti.size);
                myDataBase.updateFileGlobal(fgg);
                Logger.d("Delete file from database due to open failed, " + " file: " + fti.toString());
            }
            else if (fti.file != null) {
                outFileList.addElement(fti);
                Logger.d("Add File from database, " + " file: " + fti.toString());
            } else {
                Logger.d("Add File from database, " + " file is null: " + fti.toString());
            }
        }
        allSendFileInfoCursor.close();

    }

    /**
     * For a send record this assumes the confirmed file is the queue head; remove(0) on an empty
     * queue throws ArrayIndexOutOfBoundsException.
     */
    public void confirmFileTransferOk(FileTransferInfo fileTransferInfo, boolean is_ok) {
        if (fileTransferInfo.is_send == 1) {
            outFileList.remove(0);
        }
        // The stored row is deleted for both directions, so a received file is cleared without
        // touching the queue.
        myDataBase.deleteConfirmedFileInfo(fileTransferInfo.file_index, fileTransferInfo.is_send);

        Logger.d("Confirm, delete file:" + fileTransferInfo.toString() + "global info: "+fgg.toString());
    }

    /**
     * Same steps as confirmFileTransferOk: drop the head for a send record, then delete the stored
     * row.
     */
    public void cancelFileTransfer(FileTransferInfo fileTransferInfo) {
        if (fileTransferInfo.is_send == 1) {
            outFileList.remove(0);
        }
        myDataBase.deleteConfirmedFileInfo(fileTransferInfo.file_index, fileTransferInfo.is_send);

        Logger.d("cancel file, delete file:" + fileTransferInfo.toString() + "global info: "+fgg.toString());
    }

    public void addTransferFile(FileTransferInfo fileTransferInfo) {
        // Received files are stored only, never queued for sending.
        if (fileTransferInfo.is_send == 0) { //接收文件
            myDataBase.insertFileInfo(fileTransferInfo);
            Logger.d("Add rcv File,  file:" + fileTransferInfo.toString());
        } else {
            if (fileTransferInfo.file != null) {  //待发文件,file 不为空
                // Only is_send equal to 1 is queued; other non-zero values with a file are stored
                // but not queued.
                if (fileTransferInfo.is_send == 1) {
                    outFileList.addElement(fileTransferInfo);
                }
                myDataBase.insertFileInfo(fileTransferInfo);
                Logger.d("Add File,  file:" + fileTransferInfo.toString());
            } else {
                // With no file nothing is stored, so the entry is lost after a restart.
                Logger.d("Add File,  file is null, " + fileTransferInfo.toString());
            }
        }

    }

    /**
     * Persists progress keyed by file index and direction, so a restart can read the last sequence
     * back.
     */
    public void saveTransferLastSeq(long file_index, long last_seq, int is_send) {
        myDataBase.updateFileInfoActSeq(file_index, last_seq, is_send);
    }

    public boolean haveMorePendingFileForSending() {
        return outFileList.size() > 0;
    }

    /**
     * Throws NoSuchElementException when the queue is empty, so check
     * haveMorePendingFileForSending first.
     */
    public FileTransferInfo getFileInfo() {
        return outFileList.firstElement();
    }

}
