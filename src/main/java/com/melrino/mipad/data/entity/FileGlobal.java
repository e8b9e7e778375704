/*
 * Tracks one day's file-transfer usage: a rolling file index, the date it refers to and the bytes
 * used so far. canSendMoreFile checks a transfer against the GlobalConfig day limit and records
 * its size. addLimitSize and minusLimitSize post each new total through MiApi and ignore the
 * reply. getContentValues packs the state for storage.
 */
package com.melrino.mipad.data.entity;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;
import com.lzy.okgo.model.Response;
import com.melrino.mipad.activity.GlobalConfig;
import com.melrino.mipad.okgo.MiApi;
import com.melrino.mipad.okgo.bean.ResponseBean;
import com.melrino.mipad.okgo.callback.JsonCallback;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FileGlobal {
    public static String FIELD_INDEX = "file_index";
    public static String FIELD_DATE_STR = "date_string";
    public static String FIELD_ID = "id";
    public static String FIELD_FILE_LIMIT = "file_limit";
    public static String FIELD_GLOBAL_INDEX = "g_id";

    private static int FILE_LIMIT = 209715200;//1024 * 1024 * 200 = 200M

    private long dayLimit = FILE_LIMIT;

    @Expose
    public long file_index;
    @Expose
    public String date_str;
    @Expose
    public long limit_size;
    /**
     * Written under the g_id key by getContentValues; both constructors leave it 0.
     */
    private int my_index;

    public FileGlobal() {
        date_str = getCurrentDateStr();
        limit_size = 0L;
        file_index = 1L;
    }

    /**
     * A stored date other than today resets the used size to 0 and the date to today, so usage
     * counts per calendar day.
     */
    public FileGlobal(String date, int limit_size, long file_index) {
        this.date_str = date;
        this.limit_size = limit_size;
        this.file_index = file_index;
        this.my_index = 0;

        // Dates compare as yyyy-MM-dd strings, so a stored date in any other format counts as a
        // different day and resets the usage.
        if (!getCurrentDateStr().equals(this.date_str)) {
            this.date_str = getCurrentDateStr();
            this.limit_size = 0L;
        }
    }

    public String getCurrentDateStr() {
        // Uses the device's default time zone, so the day boundary falls at local midnight.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); 
        Date currentTime = new Date(System.currentTimeMillis());//获取当前时间
        String dateString = formatter.format(currentTime);
        return dateString;
    }

    /**
     * Increments before returning, so a fresh object yields 2 first. After 65534 the counter
     * reaches 65535, wraps, and returns 1.
     */
    public long getIndex(){
        file_index += 1;
        if(file_index >= 65535){
            file_index = 1;
        }
        return file_index;
    }

    public String getDateStr(){
        return date_str;
    }

    public void setDateStr(String datestr){
        date_str = datestr;
    }

    public void setDayLimit(long dayLimit) {
        this.dayLimit = dayLimit;
    }

    public boolean canSendMoreFile(long file_size) {
        // Allows 50 MiB above the configured day limit. With a 200 MiB limit the ceiling is
        // 262144000 bytes, so 200 MiB used plus a 60 MiB file gives 272629760 and is rejected. A
        // total that reaches the ceiling exactly is rejected too. On success the size is recorded
        // at once.
        if (limit_size + file_size >= GlobalConfig.getInstance().getDayLimit() + 50 * 1024 * 1024) {
            return false;
        }
        addLimitSize(file_size);
        return true;
    }

    public void addLimitSize(long size) {
        limit_size += size;
        MiApi.apiDevicestatus_post_currUsage(limit_size).execute(new JsonCallback<ResponseBean<ClientConfig>>() {
            @Override
            public void onSuccess(Response<ResponseBean<ClientConfig>> response) {
            }
        });
    }

    public long getRemainLimitSize(){
        // Measured against the day limit alone, without the 50 MiB margin that canSendMoreFile
        // allows, and never negative.
        if (limit_size >= GlobalConfig.getInstance().getDayLimit()) {
            return 0;
        }
        return GlobalConfig.getInstance().getDayLimit() - limit_size;
    }

    public void minusLimitSize(long size){
        // Clamps at zero rather than going negative.
        if(limit_size > size){
            limit_size -= size;
        } else {
            limit_size = 0;
        }
        MiApi.apiDevicestatus_post_currUsage(limit_size).execute(new JsonCallback<ResponseBean<ClientConfig>>() {
            @Override
            public void onSuccess(Response<ResponseBean<ClientConfig>> response) {
            }
        });
    }

    /**
     * Sets the total locally without reporting it to the server, unlike addLimitSize and
     * minusLimitSize.
     */
    public void setLimitSize(long size){
        limit_size = size;
    }

    public ContentValues getContentValues(){
        ContentValues values = new ContentValues();
        values.put(FIELD_GLOBAL_INDEX, my_index);
        values.put(FIELD_DATE_STR, date_str);
        values.put(FIELD_INDEX, file_index);
        values.put(FIELD_FILE_LIMIT, limit_size);
        return values;
    }

    @Override
    public String toString() {
        return "FileGlobal{" + "date_str =" + date_str + ", limit_size = " + limit_size + ", file_index=" + file_index + ", dayLimit =" + dayLimit + "}";
    }
}
