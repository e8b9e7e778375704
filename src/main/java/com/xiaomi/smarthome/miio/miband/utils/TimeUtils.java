/*
 * Converts between date strings, Date objects and epoch timestamps for display. String2TimeStamp
 * and Date2String use a caller-given pattern with Locale.CHINA. The two display helpers take a
 * seconds value of any type, parse its string form as a long, scale it to milliseconds and format
 * it with the default locale. They return an empty string on null or failure. No state is shared,
 * since every call builds its own SimpleDateFormat.
 */
package com.xiaomi.smarthome.miio.miband.utils;

import android.text.TextUtils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    /**
     * Returns epoch milliseconds, with the pattern read in the default time zone. For example,
     * "08:30" with "HH:mm" gives 8.5 hours after the epoch's local midnight.
     */
    public static long String2TimeStamp(String tString, String formatStr){
        SimpleDateFormat sdf = new SimpleDateFormat(formatStr, Locale.CHINA);
        // Unparsable input makes parse return null, so 0 is returned.
        Date date = sdf.parse(tString, new ParsePosition(0));
        if (date == null) {
            return 0;
        }
        return date.getTime();
    }

    public static String Date2String(Date tDate, String formatStr){
        SimpleDateFormat sdf = new SimpleDateFormat(formatStr, Locale.CHINA);
        return sdf.format(tDate);
    }
    /**
     * 转化时间戳为动态显示时间
     */
    public static String transToTimeMotion(Object timeStampSecond) {
        if (timeStampSecond == null) {
            return "";
        }
        // String.valueOf of a non-null object is never null, so this check only catches an empty
        // string form.
        String timeStamp = String.valueOf(timeStampSecond);
        if (TextUtils.isEmpty(timeStamp))
            return "";
        try {
            // 如果是时间戳的话
            long time = Long.parseLong(timeStampSecond.toString()) * 1000;
            Date dateTime = new Date(time);
            Date dateNow = new Date();
            // Year, month and day of month are compared in the default time zone, so a same-day
            // stamp shows only its time and any other day shows its date.
            if (dateTime.getYear() == dateNow.getYear()
                    && dateTime.getMonth() == dateNow.getMonth()
                    && dateTime.getDate() == dateNow.getDate()) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                return simpleDateFormat.format(dateTime);
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
                return simpleDateFormat.format(dateTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String transToTime(Object mSetTimeStamp) {
        if (mSetTimeStamp == null) {
            return "";
        }
        String timeStamp = String.valueOf(mSetTimeStamp);
        if (TextUtils.isEmpty(timeStamp))
            return "";
        try {
            // 如果是时间戳的话
            long time = Long.parseLong(mSetTimeStamp.toString());
            // Unlike transToTimeMotion, this always shows only HH:mm, even for stamps on other
            // days.
            Date dateTime = new Date(time * 1000);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            return simpleDateFormat.format(dateTime);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


}
