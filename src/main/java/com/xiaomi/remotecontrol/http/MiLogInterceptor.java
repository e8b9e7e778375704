/*
 * Logs each HTTP exchange once it has finished. intercept lets the rest of the chain run first,
 * then printInfo builds one multi-line text and passes it to GLog under a fixed tag. The text
 * holds the request method, protocol, URL, send and receive timestamps, status code and response
 * headers. The response body is never read, so the caller still gets an unconsumed body, and a
 * fixed placeholder stands where its content would be logged.
 */
package com.xiaomi.remotecontrol.http;

import com.xiaomi.remotecontrol.util.GLog;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * Log interceptor
 */
public class MiLogInterceptor implements Interceptor {
    private static final String TAG = "MiLogInterceptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The request runs before anything is logged, because the timestamps, protocol and status
        // come from the response; an IOException from proceed propagates and nothing is logged.
        Response response = chain.proceed(request);

        printInfo(request, response);

        return response;
    }

    private void printInfo(Request request, Response response) {
        if (request == null || response == null) {
            return;
        }
        String logInfo = new StringBuilder().append(">>>\r\n")
                .append("Req  Time: ").append(response.sentRequestAtMillis()) .append("\r\n")
                .append("Req Url: ").append(request.method())
                .append(" ").append(response.protocol().name()).append(" ").append(request.url().toString()) .append("\r\n")
                .append("<<<\r\n")
                .append("Resp Time: ").append(response.receivedResponseAtMillis()).append("\r\n")
                .append(response.code()).append(" ")
                .append("Resp Header: ").append(getResponseHeader(response)).append("\r\n")
                .append("Resp Content: ").append(getResponseText(response))
                .toString();

        GLog.log(TAG, logInfo);
    }

    private String getResponseHeader(Response response) {
        Headers headers = response.headers();
        // Headers.toString prints one "name: value" line per header, so a leading line break
        // starts that block on its own line; with no headers the text is "Empty!".
        if (headers.size() > 0) {
            return "\r\n" + headers;
        } else {
            return "Empty!";
        }
    }

    private String getResponseText(Response response) {
        return "Secret!";
    }

    private String getRequestHeaders(Request request) {
        Headers headers = request.headers();
        if (headers.size() > 0) {
            return "\r\n" + headers;
        } else {
            return "Empty!";
        }
    }


    private String getRequestParams(Request request) {
        // Outside debug mode the body is never serialized and only the placeholder is returned.
        if (!GLog.isDbg()) {
            return "Secret!";
        }
        String result = "Empty!";

        try {
            RequestBody body = request.body();
            if (body != null) {
                Buffer buffer = new Buffer();
                body.writeTo(buffer);

                MediaType mediaType = body.contentType();
                // A body without a content type leaves the result as "Empty!"; a media type
                // without a charset falls back to UTF-8.
                if (mediaType != null) {
                    Charset charset = mediaType.charset(StandardCharsets.UTF_8);
                    if (charset != null) {
                        result =  buffer.readString(charset);
                    }
                }
            }
        }catch (Exception e) {
            // Any failure while copying the body is logged as a warning and the result stays
            // "Empty!".
            GLog.w(TAG, "getRequestParams", e);

        }


        return result;
    }

}
