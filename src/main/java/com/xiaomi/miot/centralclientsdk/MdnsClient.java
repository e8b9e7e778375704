/*
 * Finds central services of type _miot-central._tcp. through Android NSD, resolves each found
 * service, and reports those whose profile matches the current uid and homeId. Found services are
 * queued and resolved one at a time, each resolve callback freeing the slot and starting the next.
 * Three semaphores coordinate the work: one marks a running discovery, one limits resolving to a
 * single request, and one lets stopDiscovery block until NSD confirms the stop. startDiscovery
 * must run before stopDiscovery does anything; uid, homeId and callbacks live only between the two
 * calls.
 */
package com.xiaomi.miot.centralclientsdk;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class MdnsClient {
    private static final String TAG = "Central discovery";

    private final NsdManager nsdManager;
    private final NsdManager.DiscoveryListener discoveryListener;
    private final NsdManager.ResolveListener resolveListener;

    /**
     * FIFO queue filled from onServiceFound and drained each time the resolve slot frees up.
     */
    private final ArrayList<NsdServiceInfo> servicesAwaitingResolving = new ArrayList<>();

    private String uid = null;
    private String homeId = null;
    private Callbacks callbacks = null;

    /**
     * Holds zero permits while a discovery runs; startDiscovery takes it, and a failed start or
     * stopDiscovery gives it back.
     */
    private Semaphore discoverySemaphore;
    /**
     * One permit means at most one resolveService call is in flight with the shared listener.
     */
    private Semaphore resolveSemaphore;
    private Semaphore stopDiscoverySemaphore = new Semaphore(1);

    public MdnsClient(Context ctx) {
        try {
            // Taking the only permit now makes each later acquire in stopDiscovery wait for
            // onDiscoveryStopped or onStopDiscoveryFailed to release it.
            stopDiscoverySemaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        discoverySemaphore = new Semaphore(1);
        resolveSemaphore = new Semaphore(1);

        nsdManager = (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onDiscoveryStarted(String serviceType) {
                Log.d(TAG, "Service discovery started");
            }

            @Override
            public void onServiceFound(NsdServiceInfo info) {
                Log.d(TAG, "Service discovery success" + info);
                tryResolve(info);
            }

            @Override
            public void onServiceLost(NsdServiceInfo info) {
                Log.e(TAG, "service lost: " + info);
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                Log.i(TAG, "Discovery stopped: " + serviceType);
                stopDiscoverySemaphore.release();
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                // Freeing the slot lets the next startDiscovery proceed instead of blocking
                // forever; stopDiscovery then sees a free permit and does nothing.
                discoverySemaphore.release();
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery failed: Error code:" + errorCode);
                stopDiscoverySemaphore.release();
            }
        };

        resolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "Resolve failed: " + serviceInfo + ", Error code: " + errorCode);
                resolveSemaphore.release();
                // The slot is released before tryResolve so the next queued service can take it.
                tryResolve();
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.d(TAG, "Resolve: " + serviceInfo);

                String did = getValidCentralDid(serviceInfo.getAttributes());

                // callbacks may already have been cleared by stopDiscovery, in which case the
                // match is dropped.
                if (did != null && callbacks != null) {
                    callbacks.onCentralDiscovered(did, serviceInfo.getHost(), serviceInfo.getPort());
                }

                resolveSemaphore.release();
                tryResolve();
            }
        };
    }

    private void tryResolve() {
        // When the slot is busy the service stays queued and the running resolve's callback picks
        // it up later.
        if (resolveSemaphore.tryAcquire()) {
            if (!servicesAwaitingResolving.isEmpty()) {
                NsdServiceInfo info = servicesAwaitingResolving.get(0);
                servicesAwaitingResolving.remove(0);
                nsdManager.resolveService(info, resolveListener);
            } else {
                resolveSemaphore.release();
            }
        }
    }

    private void tryResolve(NsdServiceInfo info) {
        servicesAwaitingResolving.add(info);
        tryResolve();
    }

    private String getValidCentralDid(Map<String, byte[]> attributes) {
        try {
            byte[] profileRaw = attributes.get("profile");
            if (profileRaw == null) {
                return null;
            }

            CentralProfile profile = new CentralProfile(profileRaw);

            Log.i(TAG, profile.toString());

            if (profile.role != CentralProfile.RoleOptions.primary) {
                return null;
            }

            if (!profile.suitMQTT) {
                return null;
            }

            // When uid or homeId is missing, execution falls through to the final return, so no
            // central is accepted.
            if (uid != null && homeId != null) {
                String wouldBeGroupId = uid + "central_service" + homeId;

                // The profile's 8-byte groupId must equal the first 8 bytes of this 20-byte SHA-1,
                // so the length check below cannot reject it.
                byte[] wouldBeGroupKey = MessageDigest.getInstance("SHA-1").digest(wouldBeGroupId.getBytes());

                if (wouldBeGroupKey.length < profile.groupId.length) {
                    return null;
                }
                if (!Arrays.equals(profile.groupId, Arrays.copyOfRange(wouldBeGroupKey, 0, profile.groupId.length))) {
                    return null;
                }

                return profile.did;
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public void startDiscovery(String uid, String homeId, Callbacks callbacks) throws InterruptedException {
        Log.i(TAG, "startDiscovery: ");
        // Blocks while another discovery is active until stopDiscovery or a failed start releases
        // the permit.
        discoverySemaphore.acquire();

        this.uid = uid;
        this.homeId = homeId;
        this.callbacks = callbacks;

        String serviceType = "_miot-central._tcp.";
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    public void stopDiscovery() throws InterruptedException {
        // Zero permits means a discovery was started and has not failed or been stopped.
        if (discoverySemaphore.availablePermits() == 0) {
            Log.i(TAG, "stopDiscovery: ");
            nsdManager.stopServiceDiscovery(discoveryListener);
            // Waits for NSD to confirm the stop through either stop callback.
            stopDiscoverySemaphore.acquire();
            // Taking the resolve slot waits out any resolve in flight before the queue is cleared.
            resolveSemaphore.acquire();
            servicesAwaitingResolving.clear();
            resolveSemaphore.release();
            callbacks = null;
            uid = null;
            homeId = null;
            // Re-arms startDiscovery for the next run.
            discoverySemaphore.release();
        }
    }

    public interface Callbacks {
        void onCentralDiscovered(String did, InetAddress host, int port);
    }
}
