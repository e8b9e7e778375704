package com.xiaomi.smarthome.core.server.internal.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.xiaomi.smarthome.account.AccountDepApi;
import com.xiaomi.smarthome.core.entity.Error;
import com.xiaomi.smarthome.core.entity.net.KeyValuePair;
import com.xiaomi.smarthome.core.entity.net.NetError;
import com.xiaomi.smarthome.core.entity.net.NetRequest;
import com.xiaomi.smarthome.core.entity.net.NetResult;
import com.xiaomi.smarthome.core.server.internal.NetCallback;
import com.xiaomi.smarthome.core.server.internal.NetHandle;
import com.xiaomi.smarthome.core.server.internal.util.LocaleUtil;
import com.xiaomi.smarthome.core.server.internal.util.UserAgentUtil;
import com.xiaomi.smarthome.library.MiJiaEnvironment;
import com.xiaomi.smarthome.library.crypto.rc4coder.RC4DropCoder;
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;
import com.xiaomi.youpin.login.entity.account.MiServiceTokenInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the SDK's cloud requests (device list, MIoT-spec property get/set and actions, ...),
 * signed and RC4-encrypted with the signed-in account's service token.
 *
 * <h3>Wire format</h3>
 * <pre>
 * URL     HostApiIO.buildHostPath(request) + NetRequest.appendPath + request.getPath()
 *         e.g. https://pv.api.mijia.tech/app/laptop/miotspec/prop/get (CN server, "preview"
 *         environment, mid path "/app", appendPath "/laptop"). The https host comes from the
 *         chosen server (GlobalDynamicSettingManager); when SmartConfig chose staging (isST) it is
 *         HostApiIO.getTestHost(), e.g. http://localhost:8888/app/laptop/miotspec/prop/get.
 * Method  request.getMethod(): POST sends the parameters as an application/x-www-form-urlencoded
 *         body, GET as the URL query.
 * Headers Cookie: userId=&lt;cUserId&gt;; serviceToken=&lt;serviceToken&gt;; locale=&lt;zh_CN&gt;
 *         User-Agent: UserAgentUtil.getUserAgent(context)
 * Params  every request parameter (today always one: data=&lt;JSON text&gt;) with its value
 *         encrypted, plus
 *           _nonce    = Base64(8 random bytes || int32 big-endian (serverTimeMs / 60000)),
 *                       serverTimeMs = System.currentTimeMillis() + token.timeDiff
 *           signature = Base64(HMAC-SHA256(key, METHOD + "&" + urlPath + "&" + p1 + "&" + p2 ...))
 *                       with urlPath the encoded URL path ("/app/laptop/miotspec/prop/get") and
 *                       p1, p2 ... the "name=value" strings of all other sent parameters
 *                       (encrypted values, _nonce included), not URL-encoded, sorted as strings
 *                       (ASCII order; "_nonce=..." comes before "data=...").
 *         key            = SHA-256(Base64decode(ssecurity) || Base64decode(_nonce))   (32 bytes)
 *         encrypted(v)   = Base64(RC4(key, first 1024 key-stream bytes dropped) XOR UTF-8(v)),
 *                          a fresh RC4 stream for each value (RC4DropCoder)
 *         Base64 is the standard alphabet with padding and without line breaks.
 * Reply   HTTP 200, body = encrypted(JSON text), a fresh RC4 stream from the same key; a body
 *         that starts with '{' is taken as plain JSON. The JSON is {"code": int, "message":
 *         string, "result": ...}; code 0 means success.
 *         HTTP 401 (plain JSON {"code": c, "message": ...}): the session is not accepted. c = 4
 *         says the nonce time is off: the client takes the server time from the Date header and
 *         sends once more; any other c: the client asks the host for a new token
 *         (UnAuthorRetry, NetworkDepApi.refreshServiceToken) and sends once more, or gives up and
 *         logs out.
 *         HTTP 429 with plain JSON {"code": -127, "result": {"wait_second": n}}: no request to
 *         that path goes out for n seconds (ServiceHaltInterceptor).
 * </pre>
 *
 * <h3>Results</h3>
 * onSuccess for every HTTP 200 whose body decodes to a JSON object: NetResult.mCode is the JSON
 * "code" (-1 when absent), mResponse the whole decoded JSON text. onFailure otherwise:
 * NetError(ERROR_NETWORK, IOException message) when the server is not reached,
 * NetError(ERROR_NOT_LOGGED_IN, ...) without a service token, NetError(ERROR_BAD_REQUEST, ...)
 * for a request that cannot be built or signed, NetError(ERROR_BAD_RESPONSE, ...) for a body
 * that does not decode, NetError(httpCode, body) for any other HTTP status. Callbacks run on an
 * OkHttp worker thread; onCache is never called (no cache). After NetHandle.cancel() the callback
 * hears nothing more.
 */
public class SmartHomeRc4Api {

    private static final String TAG = "SmartHomeRc4Api";

    public static final int ERROR_NETWORK = -1;
    public static final int ERROR_NOT_LOGGED_IN = -2;
    public static final int ERROR_BAD_RESPONSE = -3;
    public static final int ERROR_BAD_REQUEST = -4;

    static final String PARAM_NONCE = "_nonce";
    static final String PARAM_SIGNATURE = "signature";

    private static volatile SmartHomeRc4Api sInstance;

    private final OkHttpClient mClient;
    private final SecureRandom mRandom = new SecureRandom();
    private volatile Context mContext;
    private boolean mInitialized;
    private MiServiceTokenInfo mTokenInfo;

    private SmartHomeRc4Api() {
        mClient = new OkHttpClient.Builder()
                .addInterceptor(new ServiceHaltInterceptor())
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    public static SmartHomeRc4Api getInstance() {
        return getInstance(null);
    }

    /**
     * The context is kept for the user agent and the locale cookie; without one the SDK's
     * application context (MiJiaEnvironment) is used.
     */
    public static SmartHomeRc4Api getInstance(Context context) {
        if (sInstance == null) {
            synchronized (SmartHomeRc4Api.class) {
                if (sInstance == null) {
                    sInstance = new SmartHomeRc4Api();
                }
            }
        }
        if (context != null && sInstance.mContext == null) {
            Context app = context.getApplicationContext();
            sInstance.mContext = app != null ? app : context;
        }
        return sInstance;
    }

    /**
     * false drops the service token read so far (and the cached user agent): the next request
     * reads both again. Called after sign-in, token refresh and log-out.
     */
    public synchronized void setInitialized(boolean initialized) {
        mInitialized = initialized;
        if (!initialized) {
            mTokenInfo = null;
            UserAgentUtil.clear();
        }
    }

    /**
     * Sends request once; on a 401 the session is repaired through UnAuthorRetry and the request
     * sent once more. The result goes to callback (see the class comment).
     */
    public NetHandle sendRequest(NetRequest request, NetCallback<NetResult, NetError> callback) {
        NetHandle handle = new NetHandle();
        send(request, callback, handle, true);
        return handle;
    }

    private void send(final NetRequest request, final NetCallback<NetResult, NetError> callback,
            final NetHandle handle, final boolean repairOn401) {
        if (handle.isCanceled()) {
            return;
        }
        final MiServiceTokenInfo tokenInfo = currentToken();
        if (tokenInfo == null || TextUtils.isEmpty(tokenInfo.serviceToken) || TextUtils.isEmpty(tokenInfo.ssecurity)) {
            fail(callback, new NetError(ERROR_NOT_LOGGED_IN, "no service token for sid " + sid()));
            return;
        }
        final byte[][] key = new byte[1][];
        final Request httpRequest;
        try {
            httpRequest = buildRequest(request, tokenInfo, key);
        } catch (Exception e) {
            MiJiaLog.writeLogOnAll(LogType.NETWORK, TAG, "cannot build " + request + ": " + e);
            fail(callback, new NetError(ERROR_BAD_REQUEST, String.valueOf(e)));
            return;
        }
        Call call = mClient.newCall(httpRequest);
        if (!handle.attach(call)) {
            return;
        }
        final String url = httpRequest.url().toString();
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (handle.isCanceled()) {
                    return;
                }
                MiJiaLog.writeLogOnAll(LogType.NETWORK, TAG, "failed " + url + " " + e);
                fail(callback, new NetError(ERROR_NETWORK, String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (handle.isCanceled()) {
                    response.close();
                    return;
                }
                if (response.code() == 401 && repairOn401) {
                    repairSession(url, response, tokenInfo, request, callback, handle);
                    return;
                }
                deliver(url, response, key[0], callback);
            }
        });
    }

    private void repairSession(String url, Response response, MiServiceTokenInfo tokenInfo, final NetRequest request,
            final NetCallback<NetResult, NetError> callback, final NetHandle handle) {
        MiJiaLog.writeLogOnAll(LogType.NETWORK, TAG, "401 " + url);
        UnAuthorRetry.getInstance(tokenInfo).processUnAuthorized(url, response, new NetCallback<MiServiceTokenInfo, Error>() {
            @Override
            public void onSuccess(MiServiceTokenInfo result) {
                setInitialized(false);
                send(request, callback, handle, false);
            }

            @Override
            public void onFailure(Error error) {
                if (!handle.isCanceled()) {
                    fail(callback, new NetError(401, error == null ? "unauthorized" : error.getDetail()));
                }
            }

            @Override
            public void onCache(MiServiceTokenInfo result) {
            }
        });
    }

    private void deliver(String url, Response response, byte[] key, NetCallback<NetResult, NetError> callback) {
        NetResult result = null;
        NetError error = null;
        try (Response ignored = response) {
            ResponseBody body = response.body();
            String text = body == null ? "" : body.string();
            if (!response.isSuccessful()) {
                MiJiaLog.writeLogOnAll(LogType.NETWORK, TAG, "http " + response.code() + " " + url);
                error = new NetError(response.code(), text);
            } else {
                String json = decodeBody(text, key);
                result = new NetResult();
                result.mCode = new JSONObject(json).optInt("code", -1);
                result.mResponse = json;
            }
        } catch (IOException e) {
            error = new NetError(ERROR_NETWORK, String.valueOf(e.getMessage()));
        } catch (JSONException | IllegalArgumentException e) {
            MiJiaLog.writeLogOnAll(LogType.NETWORK, TAG, "bad reply from " + url + ": " + e);
            error = new NetError(ERROR_BAD_RESPONSE, String.valueOf(e.getMessage()));
        }
        if (callback == null) {
            return;
        }
        if (result != null) {
            callback.onSuccess(result);
        } else {
            callback.onFailure(error);
        }
    }

    private static void fail(NetCallback<NetResult, NetError> callback, NetError error) {
        if (callback != null) {
            callback.onFailure(error);
        }
    }

    private Request buildRequest(NetRequest request, MiServiceTokenInfo tokenInfo, byte[][] keyOut) throws Exception {
        if (TextUtils.isEmpty(request.getPath())) {
            throw new IllegalArgumentException("request without path");
        }
        String appendPath = NetRequest.appendPath == null ? "" : NetRequest.appendPath;
        HttpUrl baseUrl = HttpUrl.get(HostApiIO.buildHostPath(request) + appendPath + request.getPath());

        byte[] nonce = new byte[12];
        mRandom.nextBytes(nonce);
        long serverMinutes = (System.currentTimeMillis() + tokenInfo.timeDiff) / 60000L;
        ByteBuffer.wrap(nonce, 8, 4).putInt((int) serverMinutes);
        String nonceText = Base64.encodeToString(nonce, Base64.NO_WRAP);
        byte[] key = signKey(tokenInfo.ssecurity, nonce);
        keyOut[0] = key;

        List<KeyValuePair> params = new ArrayList<>();
        for (KeyValuePair pair : request.getQueries()) {
            String value = pair.getValue() == null ? "" : pair.getValue();
            params.add(new KeyValuePair(pair.getKey(), new RC4DropCoder(key).encrypt(value)));
        }
        params.add(new KeyValuePair(PARAM_NONCE, nonceText));
        String method = NetRequest.METHOD_POST.equalsIgnoreCase(request.getMethod())
                ? NetRequest.METHOD_POST : NetRequest.METHOD_GET;
        params.add(new KeyValuePair(PARAM_SIGNATURE, signature(key, method, baseUrl.encodedPath(), params)));

        Request.Builder builder = new Request.Builder()
                .header("Cookie", "userId=" + nullToEmpty(tokenInfo.cUserId)
                        + "; serviceToken=" + tokenInfo.serviceToken
                        + "; locale=" + locale())
                .header("User-Agent", UserAgentUtil.getUserAgent(context()));
        if (NetRequest.METHOD_POST.equals(method)) {
            FormBody.Builder form = new FormBody.Builder();
            for (KeyValuePair pair : params) {
                form.add(pair.getKey(), pair.getValue());
            }
            builder.url(baseUrl).post(form.build());
        } else {
            HttpUrl.Builder url = baseUrl.newBuilder();
            for (KeyValuePair pair : params) {
                url.addQueryParameter(pair.getKey(), pair.getValue());
            }
            builder.url(url.build()).get();
        }
        return builder.build();
    }

    /**
     * SHA-256(Base64decode(ssecurity) || nonce).
     */
    static byte[] signKey(String ssecurity, byte[] nonce) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(Base64.decode(ssecurity, Base64.DEFAULT));
        digest.update(nonce);
        return digest.digest();
    }

    /**
     * Base64(HMAC-SHA256(key, METHOD&urlPath&name=value...)), the name=value strings sorted.
     */
    static String signature(byte[] key, String method, String urlPath, List<KeyValuePair> params) throws Exception {
        List<String> pairs = new ArrayList<>();
        for (KeyValuePair pair : params) {
            pairs.add(pair.getKey() + "=" + pair.getValue());
        }
        Collections.sort(pairs);
        StringBuilder text = new StringBuilder(method).append('&').append(urlPath);
        for (String pair : pairs) {
            text.append('&').append(pair);
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return Base64.encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Plain JSON when the body starts with '{', else the RC4 reply decrypted with key.
     */
    static String decodeBody(String body, byte[] key) {
        String trimmed = body == null ? "" : body.trim();
        if (trimmed.startsWith("{")) {
            return trimmed;
        }
        return new RC4DropCoder(key).decrypt(trimmed);
    }

    private synchronized MiServiceTokenInfo currentToken() {
        if (!mInitialized || mTokenInfo == null) {
            mTokenInfo = AccountDepApi.getInstance().getMiServiceToken(sid());
            mInitialized = mTokenInfo != null;
        }
        return mTokenInfo;
    }

    /**
     * The SDK's sid ("mijia"): the host hands its service token over for this sid
     * (MijiaHelper.checkServiceToken), in staging too.
     */
    private static String sid() {
        return MiJiaEnvironment.getSid();
    }

    private Context context() {
        Context context = mContext;
        return context != null ? context : MiJiaEnvironment.getAppContext();
    }

    private String locale() {
        Context context = context();
        Locale locale = context == null ? Locale.getDefault() : LocaleUtil.getCurrentLocale(context);
        return LocaleUtil.getString(locale);
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
