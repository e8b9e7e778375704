/*
 * Builds and runs one HTTP call through a fluent builder on a client shared by the whole process.
 * A caller gets an instance from build() and sets the URL, headers and params. It then calls one
 * of get, post, delete or put, which turns them into the request field, and finally sync or one of
 * the async methods, which execute that field; it stays null until a verb method has run. The
 * OkHttpClient is created lazily, once, and every instance reuses it, while each instance's own
 * fields are plain, unsynchronized per-call state. GET puts params into the query string; POST and
 * DELETE put them into a JSON or form body.
 */
package com.xiaomi.remotecontrol.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.melrino.mipad.application.HeaderInterceptor;
import com.xiaomi.remotecontrol.util.GLog;
import com.xiaomi.remotecontrol.util.GsonUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpHelper {
    /**
     * Returned as the code in sync's pair when the call throws an IOException, so it cannot be
     * confused with an HTTP status.
     */
    public static final int EXCEPTION_IO = -1;

    /**
     * volatile is required by the double-checked creation in the constructor, so another thread
     * never sees a half-built client.
     */
    private static volatile OkHttpClient okHttpClient = null;
    private static final MediaType MEDIA_TYPE_JSON = MediaType
            .get("application/json; charset=utf-8");
    private static final String TAG = "OkHttpUtil";
    /**
     * Post String
     */
    private String postJson;
    /**
     * Content of Http
     */
    private Request.Builder request;
    /**
     * URL
     */
    private String url;
    /**
     * Header
     */
    private Map<String , String > headerMap;
    /**
     * Params
     */
    private Map<String , String > paramMap;


    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * building a client.
     */
    private OkHttpHelper() {
        if (okHttpClient == null) {
            synchronized (OkHttpHelper.class) {
                if (okHttpClient == null) {
                    // HeaderInterceptor wraps MiLogInterceptor. Connect, read and write each
                    // time out after 6 seconds.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            .addInterceptor(new HeaderInterceptor())
                            .addInterceptor(new MiLogInterceptor())
                            .connectTimeout(6 , TimeUnit.SECONDS)
                            .readTimeout(6 , TimeUnit.SECONDS)
                            .writeTimeout(6 , TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true);

                    okHttpClient = builder
                            .build();
                }
            }
        }
    }

    /**
     * Callback
     */
    public interface CommonCallBack<T>{
        void onOk(T response);
        void onError(Object errorMsg);
    }

    public static OkHttpHelper build(){
        return new OkHttpHelper();
    }

    /**
     * Set URL
     * @param url
     * @return
     */
    public OkHttpHelper url(String url) {
        this.url = url;
        return this;
    }

    /**
     * Add Header
     * @param key
     * @param value
     * @return
     */
    public OkHttpHelper addHeader(String key , String value){
        if (headerMap == null) {
            // A repeated key replaces the earlier value, so each header name carries one value,
            // and the order headers were added in is not kept.
            headerMap = new HashMap<>(16);
        }
        headerMap.put(key,value);
        return this;
    }

    /**
     * Add Params
     * @param key
     * @param value
     * @return
     */
    public OkHttpHelper addParam(String key , String value){
        if (paramMap == null) {
            // LinkedHashMap keeps insertion order, so query and form fields follow the order of
            // addParam calls; a repeated key overwrites its value but keeps its first position.
            paramMap = new LinkedHashMap<>(16);
        }
        paramMap.put(key,value);
        return this;
    }

    /**
     * Add body
     * 直接传入Java Bean 自动转成JSON
     * @param obj
     * @return
     */
    public OkHttpHelper addPostParam(Object obj){
        // The JSON text is used only by the JSON branch of generateRequestBody, and only when no
        // params were added.
        postJson = GsonUtil.toString(obj);
        return this;
    }

    /**
     * GET Request
     */
    public OkHttpHelper get(){
        Headers.Builder builder = new Headers.Builder();
        if (headerMap!=null){
            headerMap.forEach(builder::add);
        }

        request = new Request.Builder()
                .headers(builder.build())
                .get();
        // url must be set before get(); new StringBuilder(null) throws NullPointerException.
        StringBuilder urlBuilder = new StringBuilder(url);
        if (paramMap!=null){
            // Example: params a=1 and b="x y" produce "?a=1&b=x+y&", and the trailing '&' is then
            // removed, giving "url?a=1&b=x+y"; URLEncoder turns spaces into '+'.
            urlBuilder.append("?");
            try {
                //Encode
                for(Map.Entry<String, String> entry : paramMap.entrySet()){
                    urlBuilder.append(URLEncoder.encode(entry.getKey(), "utf-8"))
                            .append("=")
                            .append(URLEncoder.encode(entry.getValue(), "utf-8"))
                            .append("&");
                }
            } catch (Exception e) {
                GLog.w(TAG, "encode url error", e);
            }
            //Delete in End
            urlBuilder.deleteCharAt(urlBuilder.length()-1);
        }
        // Request.Builder.url throws IllegalArgumentException for a string that is not a valid
        // http or https URL.
        request.url(urlBuilder.toString());
        return this;
    }

    /**
     * POST Request
     * @param isJsonPost
     * @return
     */
    public  OkHttpHelper post(boolean isJsonPost){
        Headers.Builder builder = new Headers.Builder();
        if (headerMap!=null){
            headerMap.forEach(builder::add);
        }
        //Request Body
        RequestBody requestBody = generateRequestBody(isJsonPost);
        // The body follows the rules in generateRequestBody, so post(true) sends JSON and
        // post(false) sends a form.
        request = new Request.Builder()
                .headers(builder.build())
                .post(requestBody)
                .url(url);
        return this;
    }

    private RequestBody generateRequestBody(boolean isJsonPost) {
        RequestBody requestBody;
        // JSON precedence is params first, then the posted bean, then an empty string; with
        // addParam("a","1") and addPostParam(bean) both set, the body is the params map serialized
        // by GsonUtil and the bean is ignored.
        if (isJsonPost){
            String json;
            if (paramMap!=null){
                json = GsonUtil.toString(paramMap);
            }else if (postJson!=null){
                json = postJson;
            }else{
                json = "";
            }

            requestBody = RequestBody.create(json, MEDIA_TYPE_JSON);
        }else {
            // The form branch ignores postJson, and with no params it builds an empty
            // application/x-www-form-urlencoded body.
            FormBody.Builder formBuilder = new FormBody.Builder();
            if (paramMap!=null){
                paramMap.forEach(formBuilder::add);
            }
            //Key-Value
            requestBody = formBuilder.build();
        }
        return requestBody;
    }

    /**
     * Delete
     * @param isJsonDelete
     * @return
     */
    public  OkHttpHelper delete(boolean isJsonDelete) {
        Headers.Builder headBuilder = new Headers.Builder();
        if (headerMap!=null){
            headerMap.forEach(headBuilder::add);
        }
        // The same body rules as post apply, so a DELETE can carry a JSON or form body.
        RequestBody requestBody = generateRequestBody(isJsonDelete);
        request = new Request.Builder()
                .headers(headBuilder.build())
                .delete(requestBody)
                .url(url);
        return this;
    }

    /**
     * Put Method
     * @param Json
     * @return
     */
    public OkHttpHelper put(String Json){
        Headers.Builder headBuilder = new Headers.Builder();
        if (headerMap!=null){
            headerMap.forEach(headBuilder::add);
        }
        // put sends the given JSON text as is; headers are applied, but params and postJson are
        // not used.
        RequestBody requestBody = RequestBody.create(Json, MEDIA_TYPE_JSON);

        request = new Request.Builder()
                .headers(headBuilder.build())
                .put(requestBody)
                .url(url);
        return this;
    }

    /**
     * Sync
     * @return <code, json>
     */
    public Pair<Integer, String> sync() {
        try {
            // execute blocks the calling thread until the response headers arrive or the 6-second
            // timeouts expire, so this must not run on Android's main thread.
            Response response = okHttpClient.newCall(request.build()).execute();
            // try-with-resources closes the response after the body has been read, which frees the
            // connection for reuse.
            try (response) {
                // The body is read fully into a string, and the status message is used only when
                // there is no body; a failure yields (-1, exception message), and that message may
                // be null.
                String msg = response.body() != null ? response.body().string() : response.message();
                return new Pair<>(response.code(), msg);
            }
        } catch (IOException e) {
            GLog.w(TAG, "sync", e);
            return new Pair<>(EXCEPTION_IO, e.getMessage());
        }
    }

    /**
     * Enqueues the call but blocks until a callback fires, and returns the Response still open, so
     * the caller owns it and must close it; the first value is true only when a response was
     * stored.
     */
    public Pair<Boolean, Response> async() {
        // The constant true serves as the only map key, so the map holds at most one entry and its
        // presence means a response arrived.
        final boolean canCallBack = true;
        final HashMap<Boolean, Response> tmpResult = new HashMap<>(1);
        // The semaphore starts with no permits, so acquire waits until either callback releases
        // one.
        final Semaphore done = new Semaphore(0);
        final Call pending = okHttpClient.newCall(request.build());
        pending.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call , @NonNull IOException e) {
                GLog.w(TAG, "async", e);
                // Release
                done.release();
            }

            @Override
            public void onResponse(@NonNull Call call , @NonNull Response response) {
                // This lock is shared with the cancel on interrupt: a response that arrives after
                // the cancel is closed here, and one stored before it is still returned.
                synchronized (tmpResult) {
                    if (call.isCanceled()) {
                        response.close();
                    } else {
                        tmpResult.put(canCallBack, response);
                    }
                }
                // Release
                done.release();
            }

        });


        try {
            // Acquire
            done.acquire();
        } catch (InterruptedException e) {
            // On interrupt the method stops waiting and cancels the call, and the result depends
            // on whether a response was already stored.
            GLog.w(TAG, "Semaphore Interrupted", e);
            synchronized (tmpResult) {
                pending.cancel();
            }
        }
        Boolean b;
        Response r = null;
        // Failure, interruption or a cancelled call all give (false, null).
        if (tmpResult.containsKey(canCallBack)) {
            b = canCallBack;
            r = tmpResult.get(canCallBack);
        } else {
            b = false;
        }
        return new Pair<>(b, r);
    }

    /**
     * Does not block; the callbacks run on OkHttp's dispatcher threads, cb receives the response
     * unclosed, and a failure passes on only the exception message.
     */
    public void async(IResultCallback cb) {
        okHttpClient.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call , @NonNull IOException e) {
                cb.onFailure(call, e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call , @Nullable Response response) {
                cb.onSuccessful(call, response);
            }

        });
    }

    public interface IResultCallback {

        void onSuccessful(Call call, @Nullable Response response);

        void onFailure(Call call, String e);
    }

}
