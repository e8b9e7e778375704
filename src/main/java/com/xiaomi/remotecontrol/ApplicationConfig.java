/*
 * Keeps the app's process-wide settings in one lazily created instance. loadConfig reads each
 * persisted value from shared preferences into fields. The persisting setters write both the field
 * and the matching Constant key, so memory and storage agree after each call. Those setters and
 * clearAll use the application context captured by loadConfig, so loadConfig must run first.
 * Device name, cert and key, the account-changed and privacy-post flags and the file transfer
 * limit live only in memory; cert and key can outlive process recreation only through the Bundle
 * save and restore pair.
 */
package com.xiaomi.remotecontrol;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.melrino.mipad.data.entity.PrivacyAgreementLog;
import com.melrino.mipad.okgo.bean.PrivacyVersionBean;
import com.xiaomi.remotecontrol.util.GLog;
import com.xiaomi.remotecontrol.util.GsonUtil;
import com.xiaomi.remotecontrol.util.SharedPreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

public class ApplicationConfig {
    private static final String TAG = "ApplicationConfig";
    private static ApplicationConfig sInstance;

    /**
     * Set only by loadConfig and null before it; every persisting setter and clearAll hand it to
     * SharedPreferencesUtil.
     */
    private Context mAppContext;
    private boolean isSupportMiIOT;
    private String userName;
    private String userId;
    private Integer accountId;
    private String token;
    private String randomCode;
    private int logLevel;
    private int videoMode;
    private int keyboardMode;
    private boolean isFirstInstall;
    /**
     * Day stored by setFileTransferExceedDate as dd-MM-yyyy text; empty when nothing has been
     * saved.
     */
    private String fileTransferExceedDate;
    private PrivacyAgreementLog privacyAgreementLog;
    private PrivacyVersionBean privacyVersion;

    //账号是否改变
    private boolean accountChanged = false;
    //是否需要上传隐私协议签署信息
    private boolean needPostPrivacyAgreement = false;
    //文件传输限制
    private long fileTransferLimit = 1024 * 1024 * 1024L;

    /**
     * Generated once as a random UUID and persisted by loadConfig, so the same id is reused on
     * every launch until the preference is cleared.
     */
    public String deviceUniqueId;
    public String deviceName;
    /**
     * Never read from or written to shared preferences, unlike most fields here.
     */
    private String cert, key;

    /**
     * Entries missing from the Bundle come back as empty strings rather than null, because of the
     * defaults passed to getString; savedState itself must not be null.
     */
    public void onRestoreInstanceState(Bundle savedState) {
        String key = savedState.getString("GC_key", "");
        String cert = savedState.getString("GC_cert", "");
        setKey(key);
        setCert(cert);
    }

    /**
     * These keys must stay equal to those read in onRestoreInstanceState.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("GC_key", getKey());
        outState.putString("GC_cert", getCert());
    }

    private ApplicationConfig() {
    }

    /**
     * Each value falls back to a default when absent, so a fresh install gets account id 0, log
     * level 6, fluent video mode, physical keyboard mode and isFirstInstall true, with the string
     * fields empty.
     */
    public void loadConfig(Context context) {
        mAppContext = context.getApplicationContext();
        isSupportMiIOT = SharedPreferencesUtil.getBoolean(context, Constant.KEY_IS_SUPPORT_MI_IOT, false);
        userName = SharedPreferencesUtil.getString(context, Constant.KEY_USER_NAME, "");
        userId = SharedPreferencesUtil.getString(context, Constant.KEY_USER_ID, "");
        accountId = SharedPreferencesUtil.getInt(context, Constant.KEY_ACCOUNT_ID, 0);
        token = SharedPreferencesUtil.getString(context, Constant.KEY_TOKEN, "");
        randomCode = SharedPreferencesUtil.getString(context, Constant.KEY_RANDOM_CODE, "");
        logLevel = SharedPreferencesUtil.getInt(context, Constant.KEY_LOG_LEVEL, 6);
        videoMode = SharedPreferencesUtil.getInt(context, Constant.KEY_VIDEO_MODE, Constant.VIDEO_MODE_FLUENT);

        String privacyVersionStr = SharedPreferencesUtil.getString(context, Constant.KEY_PRIVACY_VERSION, "");
        // Objects are kept as JSON text and rebuilt with GsonUtil; setPrivacyAgreementLog writes
        // the agreement log back in the same form.
        privacyVersion = GsonUtil.toJavaObject(privacyVersionStr, PrivacyVersionBean.class);

        String privacyAgreementLogStr = SharedPreferencesUtil.getString(context, Constant.KEY_PRIVACY_AGREEMENT_LOG, "");
        privacyAgreementLog = GsonUtil.toJavaObject(privacyAgreementLogStr, PrivacyAgreementLog.class);

        isFirstInstall = SharedPreferencesUtil.getBoolean(context, Constant.KEY_IS_FIRST_INSTALL, true);
        fileTransferExceedDate = SharedPreferencesUtil.getString(context, Constant.KEY_FILE_TRANSFER_EXCEED, "");
        keyboardMode = SharedPreferencesUtil.getInt(context, Constant.KEY_KEYBOARD_MODE, Constant.KEYBOARD_MODE_PHYSICAL);
        deviceUniqueId = SharedPreferencesUtil.getString(context, Constant.KEY_UNIQUE_ID, "");
        // There is no stored id on first launch or after clearAll, so a new one is made and
        // written back at once rather than on a later save.
        if (TextUtils.isEmpty(deviceUniqueId)) {
            deviceUniqueId = UUID.randomUUID().toString();
            SharedPreferencesUtil.putString(context, Constant.KEY_UNIQUE_ID, deviceUniqueId);
        }
    }

    public boolean isSupportMiIOT() {
        return isSupportMiIOT;
    }

    public void setSupportMiIOT(boolean supportMiIOT) {
        SharedPreferencesUtil.putBoolean(mAppContext, Constant.KEY_IS_SUPPORT_MI_IOT, supportMiIOT);
        isSupportMiIOT = supportMiIOT;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        SharedPreferencesUtil.putString(mAppContext, Constant.KEY_USER_NAME, userName);
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Sets accountChanged only when moving from one non-empty id to a different non-empty one: "a"
     * to "b" sets it, while "" to "b" or "b" to "" does not. The flag is never cleared here;
     * callers reset it with setAccountChanged. userId must not be null, since equals is called on
     * it.
     */
    public void setUserId(String userId) {
        if (!userId.equals(this.userId) && !"".equals(userId) && !"".equals(this.userId)) {
            GLog.i(TAG, "account changed origin: " + this.userId + " new: " + userId);
            this.accountChanged = true;
        }

        SharedPreferencesUtil.putString(mAppContext, Constant.KEY_USER_ID, userId);
        this.userId = userId;
    }

    public Integer getAccountId() { return accountId; }

    public void setAccountId(Integer accountId) {
        this.accountId = accountId;
        SharedPreferencesUtil.putInt(mAppContext, Constant.KEY_ACCOUNT_ID, accountId);
    }

    public String getRandomCode() {
        return randomCode;
    }

    public void setRandomCode(String randomCode) {
        SharedPreferencesUtil.putString(mAppContext, Constant.KEY_RANDOM_CODE, randomCode);
        this.randomCode = randomCode;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        SharedPreferencesUtil.putString(mAppContext, Constant.KEY_TOKEN, token);
        this.token = token;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
        SharedPreferencesUtil.putInt(mAppContext, Constant.KEY_LOG_LEVEL, logLevel);
    }

    public int getVideoMode() {
        return videoMode;
    }

    public void setVideoMode(int videoMode) {
        this.videoMode = videoMode;
        SharedPreferencesUtil.putInt(mAppContext, Constant.KEY_VIDEO_MODE, videoMode);
    }

    public PrivacyAgreementLog getPrivacyAgreementLog() {
        return privacyAgreementLog;
    }

    public void setPrivacyAgreementLog(PrivacyAgreementLog privacyAgreementLog) {
        this.privacyAgreementLog = privacyAgreementLog;
        SharedPreferencesUtil.putString(mAppContext, Constant.KEY_PRIVACY_AGREEMENT_LOG, GsonUtil.toString(privacyAgreementLog));
    }

    public boolean isFirstInstall() {
        return isFirstInstall;
    }

    public void setFirstInstall(boolean firstInstall) {
        isFirstInstall = firstInstall;
        SharedPreferencesUtil.putBoolean(mAppContext, Constant.KEY_IS_FIRST_INSTALL, firstInstall);
    }

    public String getFileTransferExceedDate() {
        return fileTransferExceedDate;
    }

    /**
     * Compares the stored text with today's date in the same pattern. A date saved on one day
     * gives true for the rest of that day, by the device's default time zone, and false from the
     * next day on. Any exception gives false.
     */
    public boolean isFileTransferExceedDate() {
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            String dateStr = sdf.format(calendar.getTime());
            return dateStr.equals(fileTransferExceedDate);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses the same dd-MM-yyyy pattern that isFileTransferExceedDate compares against; the two
     * must change together or the check never matches.
     */
    public void setFileTransferExceedDate() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String dateStr = sdf.format(calendar.getTime());
        this.fileTransferExceedDate = dateStr;
        SharedPreferencesUtil.putString(mAppContext, Constant.KEY_FILE_TRANSFER_EXCEED, dateStr);
    }

    public int getKeyboardMode() {
        return keyboardMode;
    }

    public void setKeyboardMode(int keyboardMode) {
        this.keyboardMode = keyboardMode;
        SharedPreferencesUtil.putInt(mAppContext, Constant.KEY_KEYBOARD_MODE, keyboardMode);
    }

    public String getDeviceUniqueId() {
        return deviceUniqueId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Kept in memory only; MiApp.onCreate sets it again on every start.
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean accountChanged() {
        return accountChanged;
    }

    /**
     * accountChanged is raised by setUserId and lowered only through this setter. It is not
     * persisted, so a new process starts with false.
     */
    public void setAccountChanged(boolean accountChanged) {
        this.accountChanged = accountChanged;
    }

    public boolean needPostPrivacyAgreement() {
        return needPostPrivacyAgreement;
    }

    /**
     * Not persisted; a new process starts with false.
     */
    public void setNeedPostPrivacyAgreement(boolean needPostPrivacyAgreement) {
        this.needPostPrivacyAgreement = needPostPrivacyAgreement;
    }

    public long getFileTransferLimit() {
        return fileTransferLimit;
    }

    /**
     * Starts at 1024 * 1024 * 1024 = 1,073,741,824 on each process start, because changes here are
     * not persisted.
     */
    public void setFileTransferLimit(long fileTransferLimit) {
        this.fileTransferLimit = fileTransferLimit;
    }

    /**
     * Only delegates to SharedPreferencesUtil.clearAll; fields here keep their old values until
     * loadConfig runs again.
     */
    public void clearAll() {
        SharedPreferencesUtil.clearAll(mAppContext);
    }

    /**
     * Creates the instance on first call; its fields hold defaults until loadConfig has run.
     */
    public static ApplicationConfig getInstance() {
        if (sInstance == null) {
            sInstance = new ApplicationConfig();
        }
        return sInstance;
    }
}
