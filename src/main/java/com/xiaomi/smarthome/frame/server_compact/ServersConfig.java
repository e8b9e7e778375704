/*
 * Supplies the server list text for a locale and stores a downloaded copy per locale in the app
 * cache directory. get tries bundled assets under server_config/ first, by full locale string and
 * then by mapped language, and reads the cache file written by set only if both are empty.
 * existsLocaledServer repeats only the asset steps. set replaces the cache file behind a .bak
 * backup, which it restores if writing fails.
 */
package com.xiaomi.smarthome.frame.server_compact;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.smarthome.core.server.internal.util.LocaleUtil;
import com.xiaomi.smarthome.library.MiJiaEnvironment;
import com.xiaomi.smarthome.library.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Locale;

public class ServersConfig {
    private static final String TAG = "ServersConfig";
    private static final String SERVER_CONFIG = "server_config";

    /**
     * Asset names are server_config/<locale>.json and server_config/<language>.json, both
     * lower-cased; the cache path has no .json suffix. For get to find what set wrote, set's
     * localeName must equal LocaleUtil.getString(targetLocale) ignoring case, since getFilePath
     * lowercases both.
     */
    public static String get(Context context, Locale targetLocale) {
        // 先按完整 locale 查找 assets，再按语言查找，最后读取缓存文件
        String assetsServersStr = FileUtil.loadJSONFromAsset(context, SERVER_CONFIG + File.separator + LocaleUtil.getString(targetLocale).toLowerCase() + ".json");
        if (!TextUtils.isEmpty(assetsServersStr)) {
            return assetsServersStr;
        }
        assetsServersStr = FileUtil.loadJSONFromAsset(context,
                SERVER_CONFIG + File.separator + ServersConfig.getRealLanguage(targetLocale.getLanguage().toLowerCase()) + ".json");
        if (!TextUtils.isEmpty(assetsServersStr)) {
            return assetsServersStr;
        }
        return FileUtil.readTxtFromFile(getFilePath(context, LocaleUtil.getString(targetLocale).toLowerCase()));
    }

    /**
     * 获取兼容后的语言缩写
     *
     * @param originLanguage 原始本地语言缩写
     * @return 返回兼容后的正确语言缩写
     */
    private static String getRealLanguage(String originLanguage) {
        // Java's Locale reports Hebrew, Yiddish and Indonesian with the legacy codes iw, ji and
        // in, while the asset names use he, yi and id. For example, language "iw" loads
        // server_config/he.json. Any other code passes through unchanged.
        String realLanguage;
        // iw -> he
        // ji -> yi
        // in -> id
        if (TextUtils.equals("iw", originLanguage)) {
            realLanguage = "he";
        } else if (TextUtils.equals("ji", originLanguage)) {
            realLanguage = "yi";
        } else if (TextUtils.equals("in", originLanguage)) {
            realLanguage = "id";
        } else {
            realLanguage = originLanguage;
        }
        return realLanguage;
    }

    /**
     * Checks the same two asset names as get but not the cache file, so it can return false while
     * get still returns cached text.
     */
    public static boolean existsLocaledServer(Context context, Locale targetLocale) {
        String assetsServersStr = FileUtil.loadJSONFromAsset(context, SERVER_CONFIG + File.separator + LocaleUtil.getString(targetLocale).toLowerCase() + ".json");
        if (!TextUtils.isEmpty(assetsServersStr)) {
            return true;
        }
        assetsServersStr = FileUtil.loadJSONFromAsset(context,
                SERVER_CONFIG + File.separator + ServersConfig.getRealLanguage(targetLocale.getLanguage().toLowerCase()) + ".json");
        return !TextUtils.isEmpty(assetsServersStr);
    }

    public static boolean set(Context context, String localeName, String configContent) {
        File cacheFile = null;
        File bakFile = null;
        OutputStreamWriter SServersConfig = null;
        try {
            String filePath = getFilePath(context, localeName);
            cacheFile = new File(filePath);
            // An existing cache file is renamed to <path>.bak before writing, so the old content
            // survives if the write fails. The FileOutputStream then creates a fresh file at the
            // original path.
            if (cacheFile.exists()) {
                bakFile = new File(filePath + ".bak");
                cacheFile.renameTo(bakFile);
            } else {
                FileUtil.createFileIfNotExists(filePath);
            }
            try {
                SServersConfig = new OutputStreamWriter(new FileOutputStream(cacheFile));
                // Writes in the platform default charset. A null configContent throws here and
                // takes the restore path below.
                SServersConfig.write(configContent, 0, configContent.length());
                if (bakFile != null) {
                    // The backup is only scheduled for deletion at VM exit, not removed now, and
                    // only after the write call has returned.
                    bakFile.deleteOnExit();
                }
            } finally {
                // Closing in finally flushes the writer. An exception from close also lands in the
                // catch below and restores the backup, so a true result means both the write and
                // the close succeeded.
                if (SServersConfig != null) {
                    SServersConfig.close();
                }
            }
            return true;
        } catch (Exception e) {
            if (MiJiaEnvironment.isDebugBuildType()) {
                e.printStackTrace();
            }
            // Rollback: with no backup, the partly written new file is scheduled for deletion at
            // exit. With a backup, the backup is renamed back over the cache path.
            try {
                if (cacheFile != null && bakFile == null) {
                    cacheFile.deleteOnExit();
                }
                if (bakFile != null && cacheFile != null) {
                    bakFile.renameTo(cacheFile);
                }
            } catch (Exception exception) {
                if (MiJiaEnvironment.isDebugBuildType()) {
                    exception.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Builds <cacheDir>/server_config/<localeName lower-cased>. A null localeName throws here
     * inside set's try, where it is caught and set returns false.
     */
    private static String getFilePath(Context context, String localeName) {
        return context.getCacheDir().getPath() + File.separator + SERVER_CONFIG + File.separator + localeName.toLowerCase();
    }
}
