/*
 * Tracks one day's file-transfer usage and a rolling file index; getContentValues builds the
 * stored row. limit_size holds the bytes counted so far and is compared with the file transfer
 * limit held in ApplicationConfig: canSendMoreFile checks and counts a file in one step, and
 * minusLimitSize gives bytes back. The three-argument constructor restores saved values and zeroes
 * usage when the saved date is not today.
 */
package com.xiaomi.remotecontrol.file;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;
import com.melrino.mipad.data.entity.ClientConfig;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.http.MiAccountApi;
import com.xiaomi.remotecontrol.util.GLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FileGlobal{
    private static final String TAG = "FileGlobal";
    private static long FILE_LIMIT = 209715200L;// 200MB;
    @Expose
    public long file_index;
    @Expose
    public long limit_size;
    @Expose
    public String date_str;
    private long dayLimit = FILE_LIMIT;

    public static String FIELD_GLOBAL_INDEX = "g_id";
    public static String FIELD_DATE_STR = "date_string";
    public static String FIELD_FILE_LIMIT = "file_limit";
    public static String FIELD_INDEX = "file_index";
    public static String FIELD_ID = "id";
    private int my_index;
    public FileGlobal(){
        super();
        date_str = getCurrentDateStr();
        limit_size = 0;
        file_index = 1;
        // Runs off the constructing thread; a returned limit applies only to checks made after it
        // is stored in ApplicationConfig.
        new Thread(()->{
            ClientConfig result =  MiAccountApi.asyncPostCurrUsage(limit_size);
            if(result != null) {
                GLog.d(TAG, "File size limit: "+result.getFileTransferLimit());
                ApplicationConfig.getInstance().setFileTransferLimit(result.getFileTransferLimit());
            }
        }).start();
    }

    public FileGlobal(String date_str, int limit_size, long file_index){
        this.date_str = date_str;
        this.limit_size = limit_size;
        this.file_index = file_index;
        my_index = 0;
        // Saved usage counts only for its own day: a record from an earlier date restarts at zero
        // under today's date, while its file index is kept.
        if(!getCurrentDateStr().equals(this.date_str)){
            this.date_str = getCurrentDateStr();
            this.limit_size = 0;
        }
    }

    public String getCurrentDateStr(){
      // The constructor compares these strings, so both sides use this format in the device's
      // default time zone.
      String date_str = "yyyy-MM-dd";
      SimpleDateFormat sdf = new SimpleDateFormat(date_str);
      Date date = new Date(System.currentTimeMillis());
      return sdf.format(date);
    }

    public long getIndex(){
        // Increments before wrapping: 65535 becomes 1, so results run from 1 to 65534 and a new
        // object's first call gives 2.
        file_index++;
        if(file_index >= 65535)file_index = 1;
        return file_index;
    }

    public String getDateStr() {
        return date_str;
    }

    public void setDateStr(String date_str) {
        this.date_str = date_str;
    }

    public void setDayLimit(long limit) {
        this.dayLimit = limit;
    }
    // allows an extra 50MB beyond the configured transfer limit
    public boolean canSendMoreFile(long file_size){
        // Counts the file when it fits, so callers must not add it again. With a 200 MB limit and
        // 180 MB used, a 60 MB file totals 240 MB, under 250 MB, and is accepted.
        if(limit_size + file_size >= ApplicationConfig.getInstance().getFileTransferLimit() + 52428800L)return false;
        addLimitSize(file_size);
        return true;
    }

    public void addLimitSize(long file_size) {
        this.limit_size += file_size;
    }

    public long getRemainLimitSize() {
        // Ignores the extra 50 MB: with a 200 MB limit and 150 MB used this gives 50 MB, and from
        // 200 MB up it gives 0.
        if(limit_size >= ApplicationConfig.getInstance().getFileTransferLimit()) return 0;
        return ApplicationConfig.getInstance().getFileTransferLimit() - limit_size;
    }

    public void minusLimitSize(long file_size) {
        // Clamps at zero: 10 MB used minus a 30 MB file leaves 0 rather than a negative total.
        if(limit_size > file_size){
            limit_size -= file_size;
        }else{
            limit_size = 0;
        }
    }

    public void setLimitSize(long s){
        limit_size = s;
    }
    public ContentValues getContentValues(){
        ContentValues values = new ContentValues();
        values.put(FIELD_GLOBAL_INDEX, this.my_index);
        values.put(FIELD_DATE_STR,this.date_str);
        values.put(FIELD_INDEX, this.file_index);
        values.put(FIELD_FILE_LIMIT, this.limit_size);
        return values;
    }

    @Override
    public String toString() {
        return  "FileGlobal{" +
                "date_str ="+date_str+
                ", limit_size = "+limit_size+
                ", file_index="+file_index+
                ", dayLimit ="+dayLimit+
                '}';
    }
}
