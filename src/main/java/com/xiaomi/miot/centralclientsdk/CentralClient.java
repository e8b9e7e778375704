package com.xiaomi.miot.centralclientsdk;

import android.content.Context;
import android.util.Log;

import java.net.InetAddress;
import java.util.HashMap;

/**
 * All state is static, so there is one client per process. start must succeed before any other
 * call, and stop lets start run again.
 */
public class CentralClient {
    private static final String TAG = "Central Client";

    public static final int DEVICE_TYPE_PHONE = 1;
    public static final int DEVICE_TYPE_GATEWAY = 14;

    public static final int SDK_LOG_ERROR = 0;
    public static final int SDK_LOG_INFO = 1;
    public static final int SDK_LOG_DEBUG = 2;

    public static final String VERSION = "v0.1.0";

    private static boolean started = false;
    private static boolean initDone = false;

    private static Callbacks callbacks = null;
    private static MdnsClient mdnsClient = null;
    private static OTProxy otProxy = null;

    /**
     * Keyed by callback id. An entry is removed after its first reply, or when the native call
     * that created it fails.
     */
    private static final HashMap<Integer, ObjectPair> callCallbacks = new HashMap<>();

    private static final HashMap<Integer, ObjectPair> apiHandlers = new HashMap<>();
    private static final HashMap<String, Integer> apiHandlerTopicToId = new HashMap<>();

    private static final HashMap<Integer, ObjectPair> broadcastHandlers = new HashMap<>();
    private static final HashMap<String, Integer> broadcastHandlerTopicToId = new HashMap<>();

    /**
     * Starts at 1, so the first id handed out is 2.
     */
    private static int callbackIdSeed = 1;


    /**
     * Start central client SDK.
     * All API call and setting operation should after this's complete
     *
     * @param ctx           Android app context
     * @param otProxy       Interface for Central Client SDK to send OT message
     * @param did           Device id
     * @param deviceType    Device type: DEVICE_TYPE_PHONE, DEVICE_TYPE_GATEWAY
     * @param storageDir    Where is the dir stores file
     * @param callbacks     Callback functions
     * @throws Exception if error occurs
     */
    public static void start(Context ctx, final OTProxy otProxy, String did, int deviceType, String storageDir, Callbacks callbacks) throws Exception {
        if (started) {
            throw new Exception("Direct restart is not allowed");
        }
        // The native library must be loaded before any native method below is called, including
        // the downlink callback registered next.
        System.loadLibrary("central_client_interface");

        CentralClient.callbacks = callbacks;

        mdnsClient = new MdnsClient(ctx);

        CentralClient.otProxy = otProxy;
        // The downlink is attached before nativeStart, so messages arriving during native startup
        // already have a route into native code.
        otProxy.setCallbacks(CentralClient::nativeOnOTDownLink);

        if (CentralClient.nativeStart(did, deviceType, storageDir) != 0) {
            throw new Exception("Native start failed");
        }

        // Set only after native start returns 0. A failed start throws with started still false,
        // so start can be called again.
        started = true;
        Log.i(TAG, "start");
    }

    /**
     * Stop central client sdk
     */
    public static void stop() {
        if (!started) {
            return;
        }
        // Cleared before nativeStop so that connection and log events raised during shutdown are
        // dropped by the null checks in the forwarders.
        callbacks = null;
        CentralClient.nativeStop();
        try {
            // Blocks until the platform reports discovery stopped, but only if discovery was
            // running.
            mdnsClient.stopDiscovery();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mdnsClient = null;
        // Detaches the downlink so the proxy no longer feeds nativeOnOTDownLink after stop.
        otProxy.setCallbacks(null);
        otProxy = null;

        started = false;
        Log.i(TAG, "stop");
    }

    /**
     * Call api of a service
     *
     * @param topic      The service's api topic to call
     * @param param      The param should be a string or a json dump
     * @param callbacks  The callbacks
     * @param userData   Which will be returned with callbacks
     * @param timeout_ms The timeout of this api call in milliseconds
     * @throws Exception if error occurs
     */
    public static void callAPI(String topic, String param, CallAPICallbacks callbacks, Object userData, int timeout_ms) throws Exception {
        // A timeout of zero or less is rejected before any id is taken.
        if (timeout_ms <= 0) throw new Exception("Invalid timeout");
        Integer callbackId = getCallbackId();

        // Stored before the native call so that a reply for this id, whenever native code delivers
        // it, finds its entry.
        callCallbacks.put(callbackId, new ObjectPair(callbacks, userData));

        if (CentralClient.nativeCallAPI(topic, param, callbackId, timeout_ms) != 0) {
            // Roll back on failure so the entry is not left behind with no reply ever coming.
            callCallbacks.remove(callbackId);
            throw new Exception("Native api call failed");
        }
    }

    /**
     * Publish a topic-message
     *
     * @param topic   the topic
     * @param message payload, json dump should be used in most case
     * @throws Exception if error occurs
     */
    public static void sendBroadcast(String topic, String message) throws Exception {
        if (CentralClient.nativeSendBroadcast(topic, message) != 0) {
            throw new Exception("Native send broadcast failed");
        }
    }


    /**
     * Register APIHandler for a topic
     *
     * @param topic    The topic to be registered
     * @param handler  The APIHandler to be called when other devices' SDK call this api
     * @param userData Which will be returned when APIHandler.onAPICall is called
     * @throws Exception if error occurs
     */
    public static void registerAPI(String topic, APIHandler handler, Object userData) throws Exception {
        Integer callbackId = getCallbackId();


        // Recorded before native registration so requests for the id can be dispatched
        // immediately. Both maps are rolled back if native registration fails.
        apiHandlers.put(callbackId, new ObjectPair(handler, userData));
        Integer previousId = apiHandlerTopicToId.put(topic, callbackId);

        if (CentralClient.nativeRegisterAPI(topic, callbackId) != 0) {
            apiHandlers.remove(callbackId);
            if (previousId != null) apiHandlerTopicToId.put(topic, previousId);
            else apiHandlerTopicToId.remove(topic);
            throw new Exception("Native register api failed");
        }
    }

    /**
     * Unregister APIHandler for a topic if registered
     *
     * @param topic the topic to be unregistered
     * @throws Exception if error occurs
     */
    public static void unregisterAPI(String topic) throws Exception {
        Integer callbackId = apiHandlerTopicToId.get(topic);

        // Unknown topics are a silent no-op. The Java-side entries are removed before the native
        // call, so even if it fails, later calls for the old id are ignored.
        if (callbackId != null) {
            apiHandlers.remove(callbackId);
            apiHandlerTopicToId.remove(topic);

            if (CentralClient.nativeUnregisterAPI(topic) != 0) {
                throw new Exception("Native unregister api failed");
            }
        }
    }

    /**
     * Reply for APIHandler.onAPICall
     *
     * @param session This will get from APIHandler.onAPICall's APIHandleSession,
     *                should not touch it
     * @param reply   API reply body, json dump should be used in most case
     * @throws Exception if error occurs
     */
    public static void replyAPICall(APIHandleSession session, String reply) throws Exception {
        // The session bytes come from onAPICall and must be passed back unchanged.
        if (CentralClient.nativeReplyAPICall(session.session, reply) != 0) {
            throw new Exception("Native reply api call failed");
        }
    }

    /**
     * Register BroadCastHandler for a topic
     *
     * @param topic   The topic to be registered
     * @param handler The BroadCastHandler will get others' broadcast for this topic
     * @param userData userData
     * @throws Exception if error occurs
     */
    public static void registerBroadcast(String topic, BroadcastHandler handler, Object userData) throws Exception {
        Integer callbackId = getCallbackId();


        // Same order as registerAPI: record first, roll back both maps on native failure.
        broadcastHandlers.put(callbackId, new ObjectPair(handler, userData));
        Integer previousId = broadcastHandlerTopicToId.put(topic, callbackId);

        if (CentralClient.nativeRegisterBroadcast(topic, callbackId) != 0) {
            broadcastHandlers.remove(callbackId);
            if (previousId != null) broadcastHandlerTopicToId.put(topic, previousId);
            else broadcastHandlerTopicToId.remove(topic);
            throw new Exception("Native register broadcast failed");
        }
    }

    /**
     * Unregister BroadCastHandler for a topic if registered
     *
     * @param topic The topic to be unregistered
     * @throws Exception if error occurs
     */
    public static void unregisterBroadcast(String topic) throws Exception {
        Integer callbackId = broadcastHandlerTopicToId.get(topic);

        if (callbackId != null) {
            broadcastHandlers.remove(callbackId);
            broadcastHandlerTopicToId.remove(topic);

            if (CentralClient.nativeUnregisterBroadcast(topic) != 0) {
                throw new Exception("Native unregister broadcast failed");
            }
        }
    }

    /**
     * Ids are always positive. They run 2, 3, … up to Integer.MAX_VALUE - 1, then (MAX_VALUE - 1 +
     * 1) % MAX_VALUE = 0, which is reset so the next id is 1.
     */
    private static int getCallbackId() {
        callbackIdSeed = (callbackIdSeed + 1) % Integer.MAX_VALUE;
        if (callbackIdSeed <= 0) {
            callbackIdSeed = 1;
        }
        return callbackIdSeed;
    }

    /**
     * Return for APIHandler.onAPICall, should not create it manually.
     */
    public static class APIHandleSession {
        public byte[] session;

        public APIHandleSession(byte[] session) {
            this.session = session;
        }
    }

    /**
     * Callbacks for API request
     */
    public interface CallAPICallbacks {
        void onReply(String reply, Object userData);
    }

    /**
     * Callbacks for API handling
     */
    public interface APIHandler {
        void onAPICall(APIHandleSession session, String param, Object userData);
    }

    /**
     * Callbacks for Broadcast received
     */
    public interface BroadcastHandler {
        void onBroadcast(String topic, String message, Object userData);
    }

    /**
     * Callbacks for some events
     */
    public interface Callbacks {
        void onSDKLog(int level, String msg);

        void onCentralConnected(String did);

        void onCentralDisconnected();
    }


    /**
     * Returns 0 once the message is handed to the proxy, and -1 when none is attached, e.g. after
     * stop.
     */
    private static int OTUplink(String msg) {
        if (otProxy != null) {
            otProxy.sendMsg(msg);
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Returns -1 when there is no MdnsClient or the wait for a previous discovery to end is
     * interrupted, otherwise 0.
     */
    private static int mdnsStartDiscover(String uid, String homeId) {
        if (mdnsClient != null) {
            try {
                mdnsClient.startDiscovery(uid, homeId, new MdnsClient.Callbacks() {
                    @Override
                    public void onCentralDiscovered(String did, InetAddress host, int port) {
                        // The central's address reaches native code as a textual IP.
                        nativeOnCentralDiscovered(did, host.getHostAddress(), port);
                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
                return -1;
            }
            return 0;
        } else {
            return -1;
        }
    }

    private static void mdnsStopDiscover() {
        if (mdnsClient != null) {
            try {
                mdnsClient.stopDiscovery();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private static void onCentralConnected(String did) {
        if (callbacks != null) callbacks.onCentralConnected(did);
    }

    private static void onCentralDisconnected() {
        if (callbacks != null) callbacks.onCentralDisconnected();
    }

    /**
     * Ids with no entry, such as after unregisterAPI, are ignored. The entry is kept, so the
     * handler serves every request for its topic.
     */
    private static void onAPICall(int id, byte[] session, String param) {
        ObjectPair cb_ud = apiHandlers.get(id);

        if (cb_ud != null) {
            APIHandler handler = (APIHandler) cb_ud.A;
            if (handler != null) {
                handler.onAPICall(new APIHandleSession(session), param, cb_ud.B);
            }
        }
    }

    private static void onBroadcast(int id, String topic, String message) {
        ObjectPair cb_ud = broadcastHandlers.get(id);

        if (cb_ud != null) {
            BroadcastHandler handler = (BroadcastHandler) cb_ud.A;
            if (handler != null) {
                handler.onBroadcast(topic, message, cb_ud.B);
            }
        }
    }

    /**
     * The entry is removed after the first reply, so each callAPI gets at most one onReply. Later
     * replies with the same id are dropped.
     */
    private static void onCallReply(int id, String reply) {
        ObjectPair cb_ud = callCallbacks.get(id);

        if (cb_ud != null) {
            CallAPICallbacks cb = (CallAPICallbacks) cb_ud.A;
            if (cb != null) {
                cb.onReply(reply, cb_ud.B);
            }
            callCallbacks.remove(id);
        }
    }

    /**
     * Dropped when no callbacks are set, e.g. before start or after stop.
     */
    private static void onSDKLog(int level, String message) {
        if (callbacks != null) {
            callbacks.onSDKLog(level, message);
        }
    }

    private static native int nativeStart(String did, int deviceType, String storageDir);

    private static native void nativeStop();

    private static native void nativeOnOTDownLink(String msg);

    private static native void nativeOnCentralDiscovered(String centralId, String ip, int port);

    private static native int nativeCallAPI(String topic, String param, int callbackId, int timeout_ms);

    private static native int nativeSendBroadcast(String topic, String message);

    private static native int nativeRegisterAPI(String topic, int callbackId);

    private static native int nativeUnregisterAPI(String topic);

    private static native int nativeReplyAPICall(byte[] session, String reply);

    private static native int nativeRegisterBroadcast(String topic, int callbackId);

    private static native int nativeUnregisterBroadcast(String topic);
}
