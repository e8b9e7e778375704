/*
 * Reports account SDK statistics through one OneTrack instance. The constructor configures that
 * instance, registers default common properties and installs a network reporter on
 * NetworkInterceptor. HTTP timings, HTTP failures and network-availability results all start from
 * one shared builder, which splits the URL into scheme, host, path and query parameters. Each
 * caller then adds its own fields before tracking. Custom events and common properties go straight
 * to the same instance.
 */
package com.xiaomi.accountsdk.account.stat;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.xiaomi.accountsdk.request.intercept.NetworkInterceptor;
import com.xiaomi.onetrack.Configuration;
import com.xiaomi.onetrack.OneTrack;
import com.xiaomi.onetrack.ServiceQualityEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class OneTrackStatImpl extends AccountStatInterface {

    private static final String APP_ID = "YOUR_ONETRACK_APP_ID";
    private static final String CHANNEL = "default";

    private final OneTrack mOneTrack;

    /**
     * The OneTrack instance must be created before setCommonProperty runs, because that method
     * uses mOneTrack and would otherwise find it null.
     */
    public OneTrackStatImpl(Context context, boolean international, OneTrack.Mode mode) {
        Configuration configuration = new Configuration.Builder()
                .setAppId(APP_ID)
                .setMode(mode)
                .setChannel(CHANNEL)
                .setAutoTrackActivityAction(true)
                .setExceptionCatcherEnable(true)
                .setInternational(international)
                .build();
        mOneTrack = OneTrack.createInstance(context, configuration);
        setCommonProperty(getDefaultCommonProperty(context));
        NetworkInterceptor.set(new MiStatsNetworkReporter());
    }

    @Override
    public void enableNetworkAccess(Context context) {
        OneTrack.setAccessNetworkEnable(context, true);
    }

    @Override
    public void statHttpEvent(String url, long duration) {
        // A null or empty URL is dropped before any parsing, so no event is recorded.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ServiceQualityEvent event = getGeneralOneTrackNetEventBuilder(url)
                .setDuration(duration)
                .build();
        mOneTrack.trackServiceQualityEvent(event);
    }

    @Override
    public void statHttpEvent(String url, Exception exception) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Only the exception's class name is reported, for example "SocketTimeoutException", not
        // its message.
        String exceptionTag = exception.getClass().getSimpleName();
        ServiceQualityEvent event = getGeneralOneTrackNetEventBuilder(url)
                .setExceptionTag(exceptionTag)
                .build();
        mOneTrack.trackServiceQualityEvent(event);
    }

    @Override
    public void trackNetAvailable(NetStatParam netStatParam) {
        // resultType: 1 = failed, 2 = timeout, anything else = success
        ServiceQualityEvent.ResultType resultType = ServiceQualityEvent.ResultType.SUCCESS;
        // Any other code, such as 0 or 3, leaves the default SUCCESS in place.
        if (netStatParam.resultType == 1) {
            resultType = ServiceQualityEvent.ResultType.FAILED;
        } else if (netStatParam.resultType == 2) {
            resultType = ServiceQualityEvent.ResultType.TIMEOUT;
        }
        ServiceQualityEvent event = getGeneralOneTrackNetEventBuilder(netStatParam.url)
                .setResponseCode(netStatParam.responseCode)
                .setResultType(resultType)
                .setRequestTimestamp(netStatParam.requestStartTime)
                .setRetryCount(netStatParam.retryCount)
                .setDuration(netStatParam.timeCost)
                .setExceptionTag(netStatParam.exception)
                .build();
        mOneTrack.trackServiceQualityEvent(event);
    }

    @Override
    public void track(String event, Map<String, Object> params) {
        // A null map is replaced with an empty one so OneTrack always receives a map.
        if (params == null) {
            params = new HashMap<>();
        }
        mOneTrack.track(event, params);
    }

    @Override
    public void setCommonProperty(Map<String, Object> commonProperty) {
        mOneTrack.setCommonProperty(commonProperty);
    }

    private ServiceQualityEvent.Builder getGeneralOneTrackNetEventBuilder(String url) {
        Map<String, Object> queryParams = new HashMap<>();
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String path = uri.getPath();
        String host = uri.getHost();
        // Opaque URIs such as "mailto:x" throw on getQueryParameterNames, so they keep an empty
        // parameter map.
        if (!uri.isOpaque()) {
            Set<String> queries = uri.getQueryParameterNames();
            for (String query : queries) {
                queryParams.put(query, uri.getQueryParameter(query));
            }
        }
        // The builder is returned unbuilt so each caller can add duration, exception or result
        // fields first.
        return new ServiceQualityEvent.Builder()
                .setScheme(scheme)
                .setHost(host)
                .setPath(path)
                .setExtraParams(queryParams);
    }
}
