/*
 * Keeps process-wide session and settings state in one lazily created singleton: account ids,
 * token, video and keyboard modes, privacy records, log level and the daily file-transfer limit
 * data. Many setters write through SharedPreferenceUtils so that load() can rebuild the fields on
 * a later start. Cert, key, device name, limits, usage, accountChanged and
 * shouldPostPrivacyAgreement live only in memory. Key and cert survive activity recreation through
 * the Bundle save and restore pair. setCtx must run before load() and clearAll(), because load
 * passes ctx to UniqueIDUtils and clearAll uses the aCache that setCtx creates.
 */
package com.melrino.mipad.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.melrino.mipad.data.entity.PrivacyAgreementLog;
import com.melrino.mipad.okgo.bean.PrivacyVersionBean;
import com.orhanobut.logger.Logger;
import com.obmerex.utils.SharedPreferenceUtils;
import com.obmerex.utils.UniqueIDUtils;
import com.obmerex.utils.data.ACache;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GlobalConfig {
    private static GlobalConfig instance;
    public static int REQUEST_CACHE_TIME = 30 * 60;

    private String openId = "";
    private Integer accountId = 0;
    private String randomCode = "";
    private String token = "";
    private String cert = "";
    private String key = "";
    private int videoMode = 0;
    /**
     * Set by setOpenId when one non-empty id is replaced by another, and stays true until
     * setAccountChanged(false) clears it; it is not persisted.
     */
    private boolean accountChanged = false;
    private PrivacyVersionBean privacyVersion;
    private PrivacyAgreementLog privacyAgreementLog;
    private boolean isFirstInstall = true;
    private boolean shouldPostPrivacyAgreement = false;

    /**
     * Holds the day, as dd-MM-yyyy, on which the transfer limit was last marked exceeded; an empty
     * string means never.
     */
    private String fileTransferExceedDate = "";
    /**
     * 200 * 1024 * 1024 = 209,715,200, which is 200 MiB if the unit is bytes; the product fits in
     * an int before widening to long.
     */
    private long fileTransferLimit = 200 * 1024 * 1024;
    private long fileDayLimit = 200 * 1024 * 1024;
    private long currentUsage = 0;
    /**
     * The default of 6 matches the fallback load() uses when no level is stored.
     */
    private int logLevel = 6;
    public String deviceName = "";

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public static JsonParser parser = new JsonParser();
    public static Gson gson = new Gson();
    public ACache aCache;
    private Context ctx;

    public static String KEY_ACCOUNT_ID = "key_account_id";
    public static String KEY_TOKEN = "key_token";
    public static String KEY_OPEN_ID = "key_open_id";
    public static String KEY_RANDOM_CODE = "key_random_code";
    public static String KEY_VIDEO_MODE = "key_video_mode";
    public static String KEY_PRIVACY_VERSION = "key_privacy_version";
    public static String KEY_PRIVACY_AGREEMENT_LOG = "key_privacy_agreement_log";
    public static String KEY_IS_FIRST_INSTALL = "key_is_first_install";
    public static String KEY_FILE_TRANSFER_EXCEED = "key_file_transfer_exceed";
    public static String KEY_LOG_LEVEL = "key_log_level";
    public static String KEY_KEYBOARD_MODE = "key_keyboard_mode";

    public String deviceUiniqID = "";

    /**
     * Synchronized so concurrent first calls create only one instance; every field keeps its
     * initializer until load() runs.
     */
    public static synchronized GlobalConfig getInstance() {
        if (null == instance) {
            instance = new GlobalConfig();
        }
        return instance;
    }

    private GlobalConfig() {
    }


    public String getOpenId() {
        return this.openId;
    }

    public Integer getAccountId() {
        return accountId;
    }

    public void setAccountId(Integer accountId) {
        this.accountId = accountId;
        SharedPreferenceUtils.putInt(KEY_ACCOUNT_ID, accountId);
    }

    /**
     * Flags an account change only when the old and new ids are both non-empty and differ: going
     * from empty to an id sets nothing, while replacing one id with another sets accountChanged. A
     * null openId throws at equals before anything is stored.
     */
    public void setOpenId(String openId) {
        if (!openId.equals(this.openId) && !"".equals(openId) && !"".equals(this.openId)) {
            Logger.i(" account changed origin: " + this.openId + " new: " + openId);
            this.accountChanged = true;
        }
        SharedPreferenceUtils.putString(KEY_OPEN_ID, openId);
        this.openId = openId;
    }

    public String getRandomCode() {
        return randomCode;
    }

    public void setRandomCode(String randomCode) {
        SharedPreferenceUtils.putString(KEY_RANDOM_CODE, randomCode);
        this.randomCode = randomCode;
    }

    public void setToken(String token) {
        SharedPreferenceUtils.putString(KEY_TOKEN, token);
        this.token = token;
    }

    public String getToken() {
        return this.token;
    }

    public int getVideoMode() {
        return this.videoMode;
    }

    public void setVideoMode(int videoMode) {
        this.videoMode = videoMode;
        SharedPreferenceUtils.putInt(KEY_VIDEO_MODE, videoMode);
    }

    public Context getCtx() {
        return ctx;
    }

    /**
     * Also builds aCache from this context, which clearAll() relies on; load() needs ctx for the
     * unique device id.
     */
    public void setCtx(Context ctx) {
        this.ctx = ctx;
        this.aCache = ACache.get(ctx);
    }

    public boolean isAccountChanged() {
        return accountChanged;
    }

    public void setAccountChanged(boolean accountChanged) {
        this.accountChanged = accountChanged;
    }

    public PrivacyVersionBean getPrivacyVersion() {
        return privacyVersion;
    }

    /**
     * Stores the bean as a Gson JSON string under KEY_PRIVACY_VERSION; load() parses it back into
     * a PrivacyVersionBean.
     */
    public void setPrivacyVersion(PrivacyVersionBean privacyVersion) {
        this.privacyVersion = privacyVersion;
        String storeVer = gson.toJson(privacyVersion);
        SharedPreferenceUtils.putString(KEY_PRIVACY_VERSION, storeVer);
    }

    public PrivacyAgreementLog getPrivacyAgreementLog() {
        return privacyAgreementLog;
    }

    public void setPrivacyAgreementLog(PrivacyAgreementLog privacyAgreementLog) {
        this.privacyAgreementLog = privacyAgreementLog;
        String storeAgreementLog = gson.toJson(privacyAgreementLog);
        SharedPreferenceUtils.putString(KEY_PRIVACY_AGREEMENT_LOG, storeAgreementLog);
    }

    public boolean isFirstInstall() {
        return isFirstInstall;
    }

    public void setFirstInstall(boolean firstInstall) {
        isFirstInstall = firstInstall;
        SharedPreferenceUtils.putBoolean(KEY_IS_FIRST_INSTALL, firstInstall);
    }

    public String getDeviceUiniqID() {
        return deviceUiniqID;
    }

    public String getFileTransferExceedDate() {
        return fileTransferExceedDate;
    }

    /**
     * True only while today's local date, formatted dd-MM-yyyy, equals the stored date, so a limit
     * recorded today stops counting at the next midnight with no reset call. Any exception leaves
     * the result false.
     */
    public boolean isFileTransferExceedDate() {
        boolean mode = false;
        try {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            String nativeExceedDate = df.format(c.getTime());
            if (nativeExceedDate.equals(fileTransferExceedDate)) {
                mode = true;
            }
        } catch (Exception e) {
        }
        return mode;
    }

    /**
     * Stamps today's local date in the same dd-MM-yyyy form the check compares against, and
     * persists it so the mark outlives a restart on the same day.
     */
    public void setFileTransferExceedDate() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        this.fileTransferExceedDate = df.format(c.getTime());

        SharedPreferenceUtils.putString(KEY_FILE_TRANSFER_EXCEED, fileTransferExceedDate);
    }

    public boolean isShouldPostPrivacyAgreement() {
        return shouldPostPrivacyAgreement;
    }

    public void setShouldPostPrivacyAgreement(boolean shouldPostPrivacyAgreement) {
        this.shouldPostPrivacyAgreement = shouldPostPrivacyAgreement;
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


    public int getLogLevel() {
        return logLevel;
    }

    /**
     * Applies the level to Logger at once as well as persisting it, so load() and this setter
     * leave Logger in the same state.
     */
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
        Logger.setGlobalLogLevel(logLevel);
        SharedPreferenceUtils.putInt(KEY_LOG_LEVEL, logLevel);
    }

    public long getFileTransferLimit() {
        return fileTransferLimit;
    }

    public void setFileTransferLimit(long fileTransferLimit) {
        this.fileTransferLimit = fileTransferLimit;
    }

    public long getDayLimit() {
        return fileDayLimit;
    }

    public void setDayLimit(long fileDayLimit) {
        this.fileDayLimit = fileDayLimit;
    }

    public long getCurrentUsage() {
        return currentUsage;
    }

    public void setCurrentUsage(long currentUsage) {
        this.currentUsage = currentUsage;
    }

    public int getKeyBoardMode() {
        return keyBoardMode;
    }

    public void setKeyBoardMode(int keyBoardMode) {
        this.keyBoardMode = keyBoardMode;
        SharedPreferenceUtils.putInt(KEY_KEYBOARD_MODE, keyBoardMode);
    }

    /**
     * Declared after its accessors; it defaults to 0 and is persisted by setKeyBoardMode.
     */
    private int keyBoardMode = 0;

    /**
     * Pairs with onSaveInstanceState: only key and cert travel through the Bundle, and a missing
     * entry restores as an empty string.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        String k = savedInstanceState.getString("GC_key", "");
        String c = savedInstanceState.getString("GC_cert", "");
        setKey(k);
        setCert(c);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putString("GC_key", getKey());
        outState.putString("GC_cert", getCert());
    }


    /**
     * Rebuilds the persisted fields from SharedPreferenceUtils, using the given defaults for
     * absent entries; accountChanged, shouldPostPrivacyAgreement, cert, key, deviceName, limits
     * and usage are left as they are.
     */
    public void load() {
        this.token = SharedPreferenceUtils.getString(KEY_TOKEN, "");
        this.openId = SharedPreferenceUtils.getString(KEY_OPEN_ID, "");
        this.accountId = SharedPreferenceUtils.getInt(KEY_ACCOUNT_ID, 0);
        this.randomCode = SharedPreferenceUtils.getString(KEY_RANDOM_CODE, "");
        // An absent video mode loads as 1, not the field initializer 0.
        this.videoMode = SharedPreferenceUtils.getInt(KEY_VIDEO_MODE, 1);
        this.keyBoardMode = SharedPreferenceUtils.getInt(KEY_KEYBOARD_MODE, 0);
        logLevel = SharedPreferenceUtils.getInt(KEY_LOG_LEVEL, 6);
        Logger.setGlobalLogLevel(logLevel);
        String storeVersion = SharedPreferenceUtils.getString(KEY_PRIVACY_VERSION, "");
        // Reset to null first, so an empty stored string leaves no object from an earlier load.
        privacyVersion = null;

        if (!storeVersion.isEmpty()) {
            privacyVersion = gson.fromJson(storeVersion, PrivacyVersionBean.class);
        }

        privacyAgreementLog = null;
        String storeAgreementLog = SharedPreferenceUtils.getString(KEY_PRIVACY_AGREEMENT_LOG, "");
        if (!storeAgreementLog.isEmpty()) {
            privacyAgreementLog = gson.fromJson(storeAgreementLog, PrivacyAgreementLog.class);
        }

        isFirstInstall = SharedPreferenceUtils.getBoolean(KEY_IS_FIRST_INSTALL, true);
        // Reads ctx, so setCtx must already have been called; unlike the other fields, this one is
        // derived rather than read from preferences.
        deviceUiniqID = UniqueIDUtils.getUniqueID(ctx);
        fileTransferExceedDate = SharedPreferenceUtils.getString(KEY_FILE_TRANSFER_EXCEED, "");
    }

    /**
     * Empties the whole preferences file and the ACache but leaves the in-memory fields as they
     * are; aCache is null until setCtx runs, so calling this earlier throws.
     */
    public void clearAll() {
        SharedPreferences mSharedPreferences = SharedPreferenceUtils.getSharedPreferences();
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.clear();
        editor.apply();
        this.aCache.clear();
    }


    /**
     * Lists most fields but leaves out accountId, keyBoardMode, the two limits and currentUsage.
     */
    @Override
    public String toString() {
        return "GlobalConfig{" +
                "openId='" + openId + '\'' +
                ", randomCode='" + randomCode + '\'' +
                ", token='" + token + '\'' +
                ", cert='" + cert + '\'' +
                ", key='" + key + '\'' +
                ", videoMode=" + videoMode +
                ", accountChanged=" + accountChanged +
                ", privacyVersion=" + privacyVersion +
                ", privacyAgreementLog=" + privacyAgreementLog +
                ", isFirstInstall=" + isFirstInstall +
                ", shouldPostPrivacyAgreement=" + shouldPostPrivacyAgreement +
                ", fileTransferExceedDate='" + fileTransferExceedDate + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", logLevel='" + logLevel + '\'' +
                ", deviceUiniqID='" + deviceUiniqID + '\'' +
                '}';
    }
}
