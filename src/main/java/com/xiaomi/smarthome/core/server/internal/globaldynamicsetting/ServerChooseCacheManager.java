/*
 * Keeps the user's chosen cloud server between runs. Reads first come from a "server_json" entry
 * in an MMKV store, or in SharedPreferences if MMKV fails to open. If that entry is empty or fails
 * to parse, the value comes from the legacy SharedPreferences keys instead. On that legacy path,
 * plain old country codes are migrated and blocked regions are swapped for a replacement server.
 * Only the main process writes, and it writes to both stores so the two read paths agree. All
 * storage access goes through the lazily created store in getEditor.
 */
package com.xiaomi.smarthome.core.server.internal.globaldynamicsetting;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.tencent.mmkv.MMKV;
import com.xiaomi.smarthome.frame.process.ProcessUtil;
import com.xiaomi.smarthome.frame.server_compact.ServerBean;
import com.xiaomi.smarthome.frame.server_compact.ServerConstants;
import com.xiaomi.smarthome.library.MiJiaEnvironment;
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;

import java.util.Map;

import org.json.JSONObject;

public class ServerChooseCacheManager {
    private static final String TAG = "ServerDataManager";
    private static volatile ServerChooseCacheManager sInstance;
    /**
     * Lazily created store, either an MMKV instance or plain SharedPreferences. It is volatile so
     * the double-checked locking in getEditor sees a fully assigned value.
     */
    private volatile SharedPreferences _editor;
    /**
     * 数据迁移映射表, 旧CountryCode--> 新CountryCode,cloudServer
     */
    private final Map<String, Pair<String, String>> sOldCountryCodeToNewMap = new ArrayMap<>();

    /**
     * 过滤要封禁的服务器
     */
    private final Map<String, ServerBean> sFilterBannedServer;

    /**
     * 新CountryCode到老版本的countryCode的映射表
     */
    private final Map<String, String> sNewCountryCodeToOldCodeMap;

    private ServerChooseCacheManager() {
        // Values hold the new country code first and the server code second. For example, "tw"
        // becomes country TW on server "sg". Note that "us" maps to SG, while only "us_true" maps
        // to US.
        sOldCountryCodeToNewMap.put("in", Pair.create("SG", "sg"));
        sOldCountryCodeToNewMap.put("us", Pair.create("SG", "sg"));
        sOldCountryCodeToNewMap.put("de", Pair.create("DE", "de"));
        sOldCountryCodeToNewMap.put("tr", Pair.create("SG", "sg"));
        sOldCountryCodeToNewMap.put("cn", Pair.create("CN", "cn"));
        sOldCountryCodeToNewMap.put("tw", Pair.create("TW", "sg"));
        sOldCountryCodeToNewMap.put("hk", Pair.create("HK", "sg"));
        sOldCountryCodeToNewMap.put("sg", Pair.create("SG", "sg"));
        sOldCountryCodeToNewMap.put("i2", Pair.create("IN", "i2"));
        sOldCountryCodeToNewMap.put("us_true", Pair.create("US", "us"));
        sOldCountryCodeToNewMap.put("kr", Pair.create("KR", "sg"));
        sOldCountryCodeToNewMap.put("ru", Pair.create("RU", "ru"));
        sOldCountryCodeToNewMap.put("st", Pair.create("st", "st"));

        // Keys are the country codes of stored server beans. This check only runs on the legacy
        // read path, not on "server_json" reads.
        sFilterBannedServer = new ArrayMap<>();
        sFilterBannedServer.put("IR", ServerConstants.SG_SERVER());
        sFilterBannedServer.put("CU", ServerConstants.US_SERVER());
        sFilterBannedServer.put("KP", ServerConstants.SG_SERVER());
        sFilterBannedServer.put("SY", ServerConstants.SG_SERVER());
        sFilterBannedServer.put("SD", ServerConstants.SG_SERVER());
        sFilterBannedServer.put("VE", ServerConstants.US_SERVER());

        // This is not an exact inverse of the migration map: old codes such as "in", "us" and "tr"
        // have no reverse entry. US maps back to "us_true".
        sNewCountryCodeToOldCodeMap = new ArrayMap<>();
        sNewCountryCodeToOldCodeMap.put("CN", "cn");
        sNewCountryCodeToOldCodeMap.put("TW", "tw");
        sNewCountryCodeToOldCodeMap.put("HK", "hk");
        sNewCountryCodeToOldCodeMap.put("SG", "sg");
        sNewCountryCodeToOldCodeMap.put("IN", "i2");
        sNewCountryCodeToOldCodeMap.put("US", "us_true");
        sNewCountryCodeToOldCodeMap.put("DE", "de");
        sNewCountryCodeToOldCodeMap.put("KR", "kr");
        sNewCountryCodeToOldCodeMap.put("RU", "ru");
        sNewCountryCodeToOldCodeMap.put("st", "st");
    }

    /**
     * Double-checked locking on the class object, the same lock that getEditor uses. The volatile
     * field makes the outer unlocked check see a fully built instance.
     */
    public static ServerChooseCacheManager getInstance() {
        if (sInstance == null) {
            synchronized (ServerChooseCacheManager.class) {
                if (sInstance == null) {
                    sInstance = new ServerChooseCacheManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 优先使用MMKV,初始化失败时退回到SharedPreferences
     *
     * @param context context
     * @return SharedPreferences
     */
    private SharedPreferences getEditor(Context context) {
        if (_editor == null) {
            synchronized (ServerChooseCacheManager.class) {
                if (_editor == null) {
                    SharedPreferences editor;
                    try {
                        // If MMKV fails, the fallback uses the same file name as the legacy
                        // preferences. In that case "server_json" sits in the same file as
                        // "server_new".
                        editor = MMKV.mmkvWithID("globaldynamicsetting", 2);
                    } catch (Exception e) {
                        MiJiaLog.writeLogOnGrey(LogType.LOG_INTERNAL, TAG, Log.getStackTraceString(e));
                        editor = context.getSharedPreferences("com.xiaomi.smarthome.globaldynamicsetting", Context.MODE_PRIVATE);
                    }
                    _editor = editor;
                }
            }
        }
        return _editor;
    }

    @Nullable
    public ServerBean parseCurrentServerFromMMKV(Context context) {
        // A missing key and an empty string, which saveServer writes for null, both send the read
        // to the legacy path.
        String newJson = getEditor(context).getString("server_json", null);
        MiJiaLog.onlyLogcat(TAG, "parseCurrentServerFromMMKV: new " + newJson);

        try {
            //获取缓存失败
            if (TextUtils.isEmpty(newJson)) {
                //从旧的SharedPreferences加载
                ServerBean serverBean = parseCurrentServerFromSpfs(context);
                // Only the main process migrates the legacy value into the new store. Other
                // processes re-read the legacy keys on every call.
                if (invokedFromMain(context)) {
                    // A null result is saved as "", so the next read takes the legacy path again.
                    saveServer(context, serverBean);
                }
                return serverBean;
            }
            //获取缓存成功，返回; 如果json解析不正常,将由catch中的代码进行解析
            ServerBean bean = ServerBean.formJson(new JSONObject(newJson));
            MiJiaLog.onlyLogcat(TAG, "parseCurrentServerFromMMKV: new server: " + bean);
            return bean;
        } catch (Exception e) {
            return parseCurrentServerFromSpfs(context);
        }
    }

    @Deprecated
    @Nullable
    private ServerBean parseCurrentServerFromSpfs(Context context) {
        SharedPreferences editor = context.getSharedPreferences(
                "com.xiaomi.smarthome.globaldynamicsetting", Context.MODE_PRIVATE);

        // "server_new" is preferred, and the older "server" key is tried only when it is empty or
        // missing.
        String code = editor.getString("server_new", "");
        if (TextUtils.isEmpty(code)) {
            code = editor.getString("server", "");
        }
        if (TextUtils.isEmpty(code)) {
            return null;
        }

        try {
            ServerBean bean = ServerBean.formJson(new JSONObject(code));
            MiJiaLog.onlyLogcat(TAG, "parseCurrentServerFromSpfs: new " + bean.dump());

            // 被封禁地区映射到替代的服务器
            ServerBean mapServer = sFilterBannedServer.get(bean.countryCode);
            if (mapServer != null) {
                if (MiJiaEnvironment.isDebugBuildType()) {
                    MiJiaLog.onlyLogcat(TAG, "parseCurrentServerFromSpfs: map banned server:"
                            + " " + bean.dump()
                            + " ;to: " + mapServer.dump());
                }
                if (invokedFromMain(context)) {
                    saveServer(context, mapServer);
                }
                return (ServerBean) mapServer.clone();
            }

            return bean;
        } catch (Exception e) {
            // 不是json时按旧版本的countryCode迁移
            try {
                // Reached when the stored value is not JSON. For example, "hk" gives Pair(HK, sg)
                // and is rebuilt as that server. An unknown code yields a null pair, and
                // dereferencing it throws into the inner catch, which returns null.
                Pair<String, String> serverData = sOldCountryCodeToNewMap.get(code);
                ServerBean newServer = ServerBean.fromCountryAndMachineCode(
                        serverData.first,
                        serverData.second);
                if (invokedFromMain(context)) {
                    saveServer(context, newServer);
                }

                if (MiJiaEnvironment.isDebugBuildType()) {
                    MiJiaLog.onlyLogcat(TAG, String.format("原来服务器是： %s,静默迁移到： %s",
                            code, newServer.countryCode));
                    MiJiaLog.onlyLogcat(TAG, "parseCurrentServerFromSpfs: old " + newServer.dump());
                }
                return newServer;
            } catch (Exception e1) {
                if (MiJiaEnvironment.isDebugBuildType()) {
                    e1.printStackTrace();
                }
                MiJiaLog.onlyLogcat(TAG, "parseCurrentServerFromSpfs: null");
                // Callers must handle null, meaning no server could be recovered.
                return null;
            }
        }
    }

    public void saveServer(Context context, @Nullable ServerBean server) {
        // Calls from other processes are silently ignored, so only the main process changes the
        // stored choice.
        if (!invokedFromMain(context)) {
            return;
        }
        try {
            String json;
            if (server == null) {
                json = "";
            } else {
                json = server.toJson();
            }
            // This write uses apply, so it is queued asynchronously, while the legacy write below
            // uses commit and completes before returning.
            getEditor(context).edit().putString("server_json", json).apply();
            SharedPreferences editor = context.getSharedPreferences(
                    "com.xiaomi.smarthome.globaldynamicsetting", Context.MODE_PRIVATE);
            // Mirroring the JSON into "server_new" keeps the legacy path returning the same server
            // if the new store is lost or unreadable.
            editor.edit().putString("server_new", json).commit();
            MiJiaLog.onlyLogcat(TAG, "saveServer: " + (server == null ? null : server.dump()));
        } catch (Exception e) {
            if (MiJiaEnvironment.isDebugBuildType()) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    public String getCompatOldCountryCode(@Nullable ServerBean serverBean) {
        // A null bean gives "", while a bean whose country code has no entry gives null. For
        // example, country US gives "us_true".
        if (serverBean == null) {
            return "";
        } else {
            return sNewCountryCodeToOldCodeMap.get(serverBean.countryCode);
        }
    }

    private boolean invokedFromMain(Context context) {
        return ProcessUtil.isMainProcess(context);
    }
}
