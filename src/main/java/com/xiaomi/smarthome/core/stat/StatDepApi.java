package com.xiaomi.smarthome.core.stat;

import android.content.Context;

import com.xiaomi.smarthome.device.Device;

import java.util.Collection;

/**
 * What the SDK's usage statistics need from the host app (session ids, report upload, app
 * state). StatDepApiDefaultImpl is the fallback that reports nothing.
 */
public abstract class StatDepApi {

    /**
     * Whether the user agreed to the user-experience programme (reports allowed).
     */
    public abstract boolean isUsrExpPlanEnabled(Context context);

    public abstract String takeStatSession(long statCount, long deltaTime);

    /**
     * Hands one report line to the host; true when it was taken.
     */
    public abstract boolean reportStatRecord(String record, boolean immediately);

    public abstract boolean isCoreReady();

    public abstract boolean isAppForeground();

    public abstract void upload_pushid_empty(String pushId);

    public abstract void operateCardStat(Device device);

    public abstract void report_spec_result(long time, String did, boolean success, int code,
            Collection<String> specs, String model, String extra);
}
