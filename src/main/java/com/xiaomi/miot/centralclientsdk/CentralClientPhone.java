/*
 * Phone-side entry point that wraps CentralClient. start loads or creates a persisted random
 * device id, builds an OTProxyPhone whose callbacks serve the current uid and homeId, the CA
 * certificate and certificate requests, then starts CentralClient as a phone device. The static
 * uid, homeId, callbacks and otProxy fields are shared between these calls and the proxy
 * callbacks, so replyCertificateRequest and changeHomeId only reach the proxy after start has
 * built it. API calls and broadcast registration forward straight to CentralClient.
 */
package com.xiaomi.miot.centralclientsdk;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.SecureRandom;
import java.util.Objects;

public class CentralClientPhone {
    private static final String TAG = "CentralClientPhone";

    /**
     * Appended to storageDir, so the id file lives directly inside the caller's storage directory.
     */
    private static final String didPath = "/central_client_pseudo_did";

    /**
     * PEM CA certificate handed back whenever the proxy asks for the L2 CA cert through
     * onGetL2CaCert.
     */
    private static final String l2CaCert =
            "-----BEGIN CERTIFICATE-----\n" +
                    "MIIBjzCCATWgAwIBAgIBATAKBggqhkjOPQQDAjAiMRMwEQYDVQQKEwpNaWppYSBS\n" +
                    "b290MQswCQYDVQQGEwJDTjAgFw0yMjA2MDkxNDE0MThaGA8yMDcyMDUyNzE0MTQx\n" +
                    "OFowLDELMAkGA1UEBhMCQ04xHTAbBgNVBAoMFE1JT1QgQ0VOVFJBTCBHQVRFV0FZ\n" +
                    "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEdYrzbnp/0x/cZLZnuEDXTFf8mhj4\n" +
                    "CVpZPwgj9e9Ve5r3K7zvu8Jjj7JF1JjQYvEC6yhp1SzBgglnK4L8xQzdiqNQME4w\n" +
                    "HQYDVR0OBBYEFCf9+YBU7pXDs6K6CAQPRhlGJ+cuMB8GA1UdIwQYMBaAFJa3onw5\n" +
                    "sblmM6n40QmyAGDI5sURMAwGA1UdEwQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIh\n" +
                    "AKUv+c8v98vypkGMTzMwckGjjVqTef8xodsy6PhcSCq+AiA/n9mDs62hAo5zXyJy\n" +
                    "Bs1s7mqXPf1XgieoxIvs1MqyiA==\n" +
                    "-----END CERTIFICATE-----\n";

    private static boolean started = false;

    private static String uid = null;
    private static String homeId = null;
    private static Callbacks callbacks = null;
    private static OTProxyPhone otProxy = null;

    /**
     * uid, homeId and callbacks are stored before any failure point, so a start that throws leaves
     * them set while started stays false and a retry is allowed.
     */
    public static void start(Context ctx, String uid, String homeId, String storageDir, Callbacks callbacks) throws Exception {
        if (started) {
            throw new Exception("Direct restart is not allowed");
        }

        CentralClientPhone.uid = uid;
        CentralClientPhone.homeId = homeId;
        CentralClientPhone.callbacks = callbacks;

        String did = null;

        // the pseudo did is stored as "did,did" and only accepted when both halves match
        try {
            BufferedReader reader = new BufferedReader(new FileReader(storageDir + didPath));
            String line = reader.readLine();
            reader.close();
            // An empty file makes readLine return null, and split then throws; the catch below
            // turns that, a missing file, or a mismatched pair into a fresh id.
            String[] ids = line.split(",");
            if (ids.length == 2 && Objects.equals(ids[0], ids[1])) {
                did = ids[0];
            }
        } catch (Exception e) {
            Log.e(TAG, "load did failed");
        }

        if (did == null || did.length() == 0) {
            // Random 64-bit value printed as unsigned decimal, so it is never negative, e.g. -1L
            // becomes "18446744073709551615".
            did = Long.toUnsignedString(new SecureRandom().nextLong());
            // A write failure here is not caught and propagates out of start.
            BufferedWriter writer = new BufferedWriter(new FileWriter(storageDir + didPath));
            writer.write(did + "," + did);
            writer.flush();
            writer.close();
        }

        // These callbacks read the static fields on every call, so a later changeHomeId is
        // reflected in onGetUidHomeId.
        otProxy = new OTProxyPhone(new OTProxyPhone.PhoneCallbacks() {
            @Override
            public void onCertificateRequest(String suggestId) {
                CentralClientPhone.callbacks.onCertificateRequest(suggestId);
            }

            @Override
            public OTProxyPhone.UidHomeId onGetUidHomeId() {
                return new OTProxyPhone.UidHomeId(CentralClientPhone.uid, CentralClientPhone.homeId);
            }

            @Override
            public String onGetL2CaCert() {
                return l2CaCert;
            }
        });

        // If this throws, started stays false and the new otProxy is kept in the field.
        CentralClient.start(ctx, otProxy, did, CentralClient.DEVICE_TYPE_PHONE, storageDir, callbacks);

        started = true;
    }

    /**
     * Safe to call when not started because CentralClient.stop returns early in that case.
     */
    public static void stop() {
        CentralClient.stop();
        started = false;
    }

    public static void callAPI(String topic, String param, CentralClient.CallAPICallbacks callbacks, Object userData, int timeout_ms) throws Exception {
        CentralClient.callAPI(topic, param, callbacks, userData, timeout_ms);
    }

    public static void registerBroadcast(String topic, CentralClient.BroadcastHandler handler, Object userData) throws Exception {
        CentralClient.registerBroadcast(topic, handler, userData);
    }

    public static void unregisterBroadcast(String topic) throws Exception {
        CentralClient.unregisterBroadcast(topic);
    }

    /**
     * Silently ignored before start has created the proxy.
     */
    public static void replyCertificateRequest(String cert) {
        if (otProxy != null) {
            otProxy.replyCertificateRequest(cert);
        }
    }

    /**
     * The field is updated even before start, so the new value is used once start builds the
     * proxy; after start the proxy is told directly.
     */
    public static void changeHomeId(String homeId) {
        CentralClientPhone.homeId = homeId;
        if (otProxy != null) {
            otProxy.changeUidHomeId(uid, homeId);
        }
    }

    public interface Callbacks extends CentralClient.Callbacks {
        void onCertificateRequest(String suggestId);
    }
}
