/*
 * Stand-in for the native lib "mirdp" behind MiRdpNative (not available): under Robolectric its native
 * methods come here and go to the PC peer stand-in; the peer's answers come back through the class's
 * own callbacks onStatusChanged, onControlMsgReceived and onByteDataReceived.
 */
package com.melrino.standin.device;

import com.xiaomi.remotecontrol.jni.MiRdpNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * One per MiRdpNative object. The natives keep the Java declaration's types; the names follow what
 * ConnectionStateManager passes to start() (log level, base dir, user id, random code, cert, key).
 */
@Implements(value = MiRdpNative.class, isInAndroidSdk = false)
public class ShadowMiRdpNative {

    @RealObject
    private MiRdpNative mReal;

    private PcPeerStandIn peer() {
        return PcPeerStandIn.get();
    }

    @Implementation
    protected int nativeStart(int logLevel, String baseDir, String userId, String randomCode, String cert, String key) {
        return peer().libStart(this, logLevel, baseDir, userId, randomCode, cert, key);
    }

    @Implementation
    protected int nativeStop() {
        return peer().libStop(this);
    }

    @Implementation
    protected int nativeConnect() {
        return peer().libConnect(this);
    }

    @Implementation
    protected int nativePauseMedia() {
        return peer().libPauseMedia(this);
    }

    @Implementation
    protected int nativeStopShare() {
        return peer().libStopShare(this);
    }

    @Implementation
    protected int nativeUpdateRandomCode(String rand) {
        return peer().libUpdateRandomCode(this, rand);
    }

    @Implementation
    protected int nativeSendControlData(int type, String info) {
        return peer().libSendControl(this, type, info);
    }

    @Implementation
    protected int nativeSendByteData(int type, byte[] data, int size) {
        return peer().libSendBytes(this, type, data, size);
    }

    @Implementation
    protected int nativeSetVideoMode(int frameRate) {
        return peer().libSetVideoMode(this, frameRate);
    }

    @Implementation
    protected int nativeStartFileChannel() {
        return peer().libStartFileChannel(this);
    }

    @Implementation
    protected int nativeStopFileChannel() {
        return peer().libStopFileChannel(this);
    }

    @Implementation
    protected int nativeRequestKeyFrame() {
        return peer().libRequestKeyFrame(this);
    }

    // ---- into the app, called by the peer from its own thread (never under its lock) ----

    void deliverStatus(int type, String msg) {
        ReflectionHelpers.callInstanceMethod(mReal, "onStatusChanged",
                ClassParameter.from(int.class, type), ClassParameter.from(String.class, msg));
    }

    void deliverControl(int type, String info) {
        ReflectionHelpers.callInstanceMethod(mReal, "onControlMsgReceived",
                ClassParameter.from(int.class, type), ClassParameter.from(String.class, info));
    }

    void deliverBytes(int type, byte[] data) {
        ReflectionHelpers.callInstanceMethod(mReal, "onByteDataReceived",
                ClassParameter.from(int.class, type), ClassParameter.from(int.class, data.length),
                ClassParameter.from(byte[].class, data));
    }
}
