/*
 * Acts as a JSON request responder. It parses each message given to sendMsg and, for messages that
 * carry an id and a method, builds a reply using data from PhoneCallbacks, then passes the reply
 * to the registered Callbacks. Certificate requests are answered later: sendMsg stores the request
 * id, and replyCertificateRequest sends the reply. changeUidHomeId pushes its own request,
 * numbered by getNextId.
 */
package com.xiaomi.miot.centralclientsdk;

import org.json.JSONObject;
import org.json.JSONTokener;

public class OTProxyPhone implements OTProxy {
    private Callbacks callbacks = null;
    private PhoneCallbacks phoneCallbacks;
    private int idSeed = 1;
    /**
     * -1 means no certificate request is pending. sendMsg sets it, and replyCertificateRequest
     * clears it after replying.
     */
    private long certificateRequestId = -1;

    public OTProxyPhone(final PhoneCallbacks phoneCallbacks) {
        this.phoneCallbacks = phoneCallbacks;
    }

    public void replyCertificateRequest(final String certificate) {
        // The certificate text becomes the raw value of result, so it must already be JSON text,
        // such as a quoted string or an object. If callbacks is unset, the id stays pending.
        if (callbacks != null && certificateRequestId >= 0) {
            callbacks.onMsg("{\"id\":" + certificateRequestId + ",\"result\":" + certificate + "}");
            certificateRequestId = -1;
        }
    }

    public void changeUidHomeId(final String uid, final String homeId)
    {
        if (callbacks != null) {
            // Gets a new id from getNextId, so every push carries a different id until the counter
            // wraps.
            final String msg = "{\"id\":" + getNextId() +
                    ",\"method\":\"miIO.update_homeid\",\"params\":{\"uid\":\"" + uid +
                    "\",\"homeid\":\"" + homeId + "\"}}";
            callbacks.onMsg(msg);
        }
    }

    public void sendMsg(final String msg) {
        try {
            final JSONTokener tok = new JSONTokener(msg);
            final JSONObject obj = (JSONObject)tok.nextValue();
            // Messages without an id are ignored. If the top-level value is not an object, the
            // cast throws and the catch below handles it.
            if (!obj.has("id")) {
                return;
            }
            final long id = obj.getLong("id");

            // Messages that have an id but no method get no reply.
            if (obj.has("method")) {
                final String method = obj.getString("method");

                if ("_sync.get_homeroom_info".equals(method)) {
                    // onGetUidHomeId must return non-null. A null result throws inside the try,
                    // and no reply is sent.
                    final UidHomeId uidHomeId = phoneCallbacks.onGetUidHomeId();
                    final JSONObject retObj = new JSONObject()
                            .put("uid", uidHomeId.uid)
                            .put("homeid", uidHomeId.homeId);
                    final JSONObject root = new JSONObject()
                            .put("id", id)
                            .put("result", retObj);
                    if (callbacks != null) {
                        callbacks.onMsg(root.toString());
                    }
                } else if ("_sync.lv2_ca_cert".equals(method)) {
                    final String retCert = phoneCallbacks.onGetL2CaCert();
                    final JSONObject retObj = new JSONObject()
                            .put("cert", retCert);
                    final JSONObject root = new JSONObject()
                            .put("id", id)
                            .put("result", retObj);
                    if (callbacks != null) {
                        callbacks.onMsg(root.toString());
                    }
                } else if ("_sync.device_get_cert".equals(method)) {
                    // This branch sends no reply. The stored id is answered by
                    // replyCertificateRequest. A second request before that reply overwrites the
                    // first id, so only the latest is answered.
                    if (!obj.has("params")) {
                        return;
                    }
                    final JSONObject params = obj.getJSONObject("params");
                    certificateRequestId = id;
                    phoneCallbacks.onCertificateRequest(params.toString());
                } else {
                    // Any other method gets a generic result of {"code":0}.
                    final JSONObject retObj = new JSONObject()
                            .put("code", 0);
                    final JSONObject root = new JSONObject()
                            .put("id", id)
                            .put("result", retObj);
                    if (callbacks != null) {
                        callbacks.onMsg(root.toString());
                    }
                }
            }
        } catch (Exception ex) {
            // Parse errors, missing fields and callback exceptions are all printed and swallowed,
            // and no error reply is sent.
            ex.printStackTrace();
        }
    }

    @Override
    public void setCallbacks(final Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Increments before returning, so the first id is 2. When the seed reaches Integer.MAX_VALUE
     * it resets to 1, so ids stay between 1 and MAX_VALUE-1.
     */
    private int getNextId() {
        ++idSeed;
        if (idSeed == Integer.MAX_VALUE) {
            idSeed = 1;
        }
        return idSeed;
    }

    /**
     * onCertificateRequest receives the request's params as JSON text. The answer is expected
     * through replyCertificateRequest.
     */
    public interface PhoneCallbacks {
        UidHomeId onGetUidHomeId();

        String onGetL2CaCert();

        void onCertificateRequest(final String request);
    }

    public static class UidHomeId {
        public String uid;
        public String homeId;

        public UidHomeId(final String uid, final String homeId) {
            this.uid = uid;
            this.homeId = homeId;
        }
    }
}
