/*
 * Rewrites every outgoing OkHttp request before it is sent. It appends the current time in
 * milliseconds as the "__t" query parameter and sets the APPBUILD and JSON Content-Type headers.
 * It adds an Authorization header only when ApplicationConfig holds a token.
 */
package com.melrino.mipad.application;

import com.melrino.mipad.BuildConfig;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.util.GLog;

import java.io.IOException;
import java.util.Date;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {

        Request originalRequest = chain.request();

        long t = new Date().getTime();
        // addQueryParameter appends rather than replaces, so a URL that already carries __t ends
        // up with two values.
        HttpUrl url = originalRequest.url().newBuilder().addQueryParameter("__t",  t + "").build();
        Request.Builder builder = originalRequest.newBuilder()
                .url(url)
                .header("APPBUILD",  BuildConfig.BUILD_VERSION)
                .header("Content-Type", "application/json");
        String token = getCurrentToken();
        // A null token sends the request without Authorization, and header() replaces any
        // Authorization value the caller had set.
        if (token != null) {
            builder.header("Authorization", token);
        }
        Request request = builder.build();

        return chain.proceed(request);
    }

    private String getCurrentToken() {
        String token = ApplicationConfig.getInstance().getToken();
        GLog.d("HeaderInterceptor", "token present=" + (token != null));
        return token;
    }
}
