/*
 * Builds provisioning log lines with a status prefix and sends each one to the quick-connect
 * provider, also echoing it to Logcat under tag KLCF in debug builds. logStart and logFinish log
 * under Common with the flow type inside the text, while logDoing keeps the caller's flag.
 */
package com.xiaomi.smarthome.domain.log;

import android.util.Log;

import com.xiaomi.smarthome.kuailian.QuickConnectManager;
import com.xiaomi.smarthome.library.MiJiaEnvironment;

public class KLog {

    private static final String DoingTag = "[doing]";
    private static final int VERSION = 2;
    private static boolean isWriteVersion = false;

    public static void logDoing(@KLogType String logFlag, String log, Object... logs) {
        // Format arguments are applied only when some are passed, so a bare message containing %
        // is written unformatted; logDoing(AP, "rssi=%d", 40) writes "[doing]rssi=40".
        writeLog(logFlag, DoingTag + (logs == null || logs.length <= 0 ? log : String.format(log, logs)));
    }

    public static void initConfig(String pluginVersion) {
        if (!isWriteVersion) {
            writeLog(KLogType.Log_Config, String
                    .format("[os=1][log_version=%d][app_version=%s]",
                            VERSION, pluginVersion));
            // This static flag makes the config header appear once per loaded class.
            isWriteVersion = true;
        }
    }

    public static void logStart(@KLogType String logType, String model) {
        writeLog(KLogType.Common, String.format("[%s][model=%s]%s", KLStatus.Start, model, logType));
    }

    public static void logFinish(KResultCode resultCode, @KLogType String logType) {
        writeLog(KLogType.Common, String
                .format("[%s=%d][step=%s] %s", KLStatus.finish,
                        resultCode.getResultCode(), logType,
                        resultCode.getDetail()));
    }

    private static void writeLog(@KLogType String logFlag, String log) {
        if (MiJiaEnvironment.isDebugBuildType()) {
            Log.d("KLCF", logFlag + "=>" + log);
        }
        QuickConnectManager.getQuickConnectProvider()
                .writeLog(logFlag, log);
    }

}
