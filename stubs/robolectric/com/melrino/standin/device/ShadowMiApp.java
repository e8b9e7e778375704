/*
 * Stand-in for the native part of MiApp (lib "mirdp", not available): under Robolectric the native
 * setSocketEnvInNativeCode comes here and hands the socket environment to the PC peer stand-in.
 */
package com.melrino.standin.device;

import com.xiaomi.remotecontrol.MiApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * Extends ShadowApplication because MiApp is an Application: Robolectric gives each object one
 * shadow, so the application's own shadow behaviour (and Shadows.shadowOf(application)) must stay.
 */
@Implements(value = MiApp.class, isInAndroidSdk = false)
public class ShadowMiApp extends ShadowApplication {

    @Implementation
    protected void setSocketEnvInNativeCode(boolean isStaging) {
        PcPeerStandIn.get().onSocketEnv(isStaging);
    }
}
