package com.xiaomi.smarthome.framework.redpoint;

import android.util.Pair;

import com.xiaomi.smarthome.core.entity.net.NetRequest;
import com.xiaomi.smarthome.core.server.internal.api.HostApiIO;
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The cloud's clock, as the offset a service token needs (MiServiceTokenInfo.timeDiff): a GET of
 * the API base URL (HostApiIO.buildHostPath + NetRequest.appendPath + "/", no sign-in needed)
 * and its Date header, whatever the status. The offset is Date minus the local time in the
 * middle of the request (1 s resolution, like the header).
 */
public class ServerTimerManager {

    private static final String TAG = "ServerTimerManager";

    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * Blocks until the server answers. first = server time minus local time in ms, second = true;
     * (0, false) when the server is not reached or sends no Date header. Not for the main thread.
     */
    public static Pair<Long, Boolean> getServerTimeSync() {
        String url;
        try {
            NetRequest request = new NetRequest.Builder().method(NetRequest.METHOD_GET).path("/").build();
            String appendPath = NetRequest.appendPath == null ? "" : NetRequest.appendPath;
            url = HostApiIO.buildHostPath(request) + appendPath + "/";
        } catch (RuntimeException e) {
            MiJiaLog.writeLogOnAll(LogType.NETWORK, TAG, "no server url: " + e);
            return Pair.create(0L, false);
        }
        long start = System.currentTimeMillis();
        try (Response response = sClient.newCall(new Request.Builder().url(url).get().build()).execute()) {
            long end = System.currentTimeMillis();
            Date date = response.headers().getDate("Date");
            if (date == null) {
                MiJiaLog.writeLogOnAll(LogType.NETWORK, TAG, "no Date header from " + url);
                return Pair.create(0L, false);
            }
            long offset = date.getTime() - (start + end) / 2;
            MiJiaLog.writeLogOnAll(LogType.NETWORK, TAG, "server time offset " + offset + " ms");
            return Pair.create(offset, true);
        } catch (Exception e) {
            MiJiaLog.writeLogOnAll(LogType.NETWORK, TAG, "server time failed " + url + " " + e);
            return Pair.create(0L, false);
        }
    }
}
