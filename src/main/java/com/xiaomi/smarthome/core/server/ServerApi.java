/*
 * A singleton that tells which region the currently chosen server belongs to. Each method fetches
 * the server from GlobalDynamicSettingManager on every call and hands it to the matching
 * ServerConstants check. Nothing is cached, so answers follow a server change immediately.
 */
package com.xiaomi.smarthome.core.server;

import android.content.Context;

import com.xiaomi.smarthome.core.server.internal.globaldynamicsetting.GlobalDynamicSettingManager;
import com.xiaomi.smarthome.frame.server_compact.ServerBean;
import com.xiaomi.smarthome.frame.server_compact.ServerConstants;

/**
 * Region questions about the server currently chosen in GlobalDynamicSettingManager. The context
 * argument is kept for the callers' signature; the answer does not depend on it.
 */
public class ServerApi {

    /**
     * Created eagerly when the class loads; ServerApi holds no state of its own.
     */
    private static final ServerApi sInstance = new ServerApi();

    public static ServerApi getInstance() {
        return sInstance;
    }

    /**
     * The chosen server, or null when none was chosen yet.
     */
    public ServerBean getCurrentServer(Context context) {
        // Read afresh on each call. Every check below passes this value unchanged to
        // ServerConstants, null included.
        return GlobalDynamicSettingManager.getInstance().getServer();
    }

    public boolean isInternationalServer(Context context) {
        return ServerConstants.isInternationalServer(getCurrentServer(context));
    }

    public boolean isChinaMainLand(Context context) {
        return ServerConstants.isChinaMainLand(getCurrentServer(context));
    }

    public boolean isEurope(Context context) {
        return ServerConstants.isEurope(getCurrentServer(context));
    }

    public boolean isKorea(Context context) {
        return ServerConstants.isKorea(getCurrentServer(context));
    }

    public boolean isTW(Context context) {
        return ServerConstants.isTW(getCurrentServer(context));
    }

    public boolean isIndia(Context context) {
        return ServerConstants.isIndia(getCurrentServer(context));
    }

    public boolean isUK(Context context) {
        return ServerConstants.isUK(getCurrentServer(context));
    }

    public boolean isAmerica(Context context) {
        return ServerConstants.isAmerica(getCurrentServer(context));
    }

    public boolean isRussia(Context context) {
        return ServerConstants.isRussia(getCurrentServer(context));
    }

    public boolean isSingapore(Context context) {
        return ServerConstants.isSingapore(getCurrentServer(context));
    }

    /**
     * Staging is answered the same way, from the same current server.
     */
    public boolean isStaging(Context context) {
        return ServerConstants.isStaging(getCurrentServer(context));
    }
}
