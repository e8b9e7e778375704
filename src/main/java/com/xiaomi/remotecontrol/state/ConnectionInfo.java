/*
 * Holds the live state of one remote-control connection and derives the status the UI shows from
 * it. Network validation, server load and the PC flags in a DeviceBoundInfo all feed
 * updateUiStatus. Each of setDeviceBoundInfo, updateDeviceBoundInfo, updateServerState and
 * updateNetworkStatus calls it, so getUiStatus reflects the latest input. PC details arrive either
 * whole through setDeviceBoundInfo or field by field through updateDeviceBoundInfo, where absent
 * fields keep their cached values. Media info, library version, last clipboard text and connection
 * type are plain stored values that do not affect the status.
 */
package com.xiaomi.remotecontrol.state;

import com.xiaomi.remotecontrol.entity.MediaInfo;
import com.xiaomi.remotecontrol.entity.PcDetailedInfo;
import com.xiaomi.remotecontrol.util.GLog;

public class ConnectionInfo {
    private static final String TAG = "ConnectionInfo";

    private DeviceBoundInfo mDeviceBoundInfo;
    private MediaInfo mMediaInfo;
    private ConnectionStatus mUiStatus;
    private String mLibVersion = "";
    private String mLastSendClipboardData = "";
    private int mConnectionType;
    private boolean mNetworkValidated = false;
    private boolean mIsServerBusy = false;


    public ConnectionInfo() {
        mDeviceBoundInfo = new DeviceBoundInfo();
        mMediaInfo = new MediaInfo();
        // The status starts as CONNECTING even though the network flag starts false; it becomes
        // CONNECTED_NO_NETWORK only once an update method recomputes it.
        mUiStatus = ConnectionStatus.CONNECTING;
    }

    public String getLibVersion() {
        return mLibVersion;
    }

    public void setLibVersion(String libVersion) {
        mLibVersion = libVersion;
    }

    public String getLastSendClipboardData() {
        return mLastSendClipboardData;
    }

    public void setLastSendClipboardData(String lastSendClipboardData) {
        mLastSendClipboardData = lastSendClipboardData;
    }

    public int getConnectionType() {
        return mConnectionType;
    }

    public void setConnectionType(int connectionType) {
        this.mConnectionType = connectionType;
    }

    public boolean serverBusy() {
        return mIsServerBusy;
    }

    /**
     * Returns the live object, so fields changed through it do not refresh the UI status until one
     * of the update methods runs.
     */
    public DeviceBoundInfo getDeviceBoundInfo() {
        return mDeviceBoundInfo;
    }

    /**
     * pc的参数有的有值，有的默认值只做缓存
     * 所以只有有值的参数才更新
     * 默认值保持不变
     */
    public void updateDeviceBoundInfo(PcDetailedInfo other) {
        // Each field of other is a nullable wrapper, and null keeps the cached value. Example:
        // bound=null, online=true leaves pcBound as it was and sets pcOnline to true.
        mDeviceBoundInfo.pcBound = other.bound != null ? other.bound : mDeviceBoundInfo.pcBound;
        mDeviceBoundInfo.pcOnline = other.online != null ? other.online : mDeviceBoundInfo.pcOnline;
        mDeviceBoundInfo.pcCharging = other.charging != null ? other.charging : mDeviceBoundInfo.pcCharging;
        mDeviceBoundInfo.pcRdpEnabled = other.enabledRdp != null ? other.enabledRdp : mDeviceBoundInfo.pcRdpEnabled;
        updateUiStatus();
    }

    public void setDeviceBoundInfo(DeviceBoundInfo deviceBoundInfo) {
        mDeviceBoundInfo = deviceBoundInfo;
        updateUiStatus();
    }

    /**
     * Checks run in a fixed priority: an unvalidated network overrides everything, then server
     * load, then the PC flags. Example: network validated, server not busy, pcOnline true,
     * pcRdpEnabled true and pcCharging false give CONNECTED_PC_UNPLUGGED; with pcOnline false and
     * pcBound false the result is CONNECTED_PAD.
     */
    private void updateUiStatus() {
        if (!mNetworkValidated) {
            mUiStatus = ConnectionStatus.CONNECTED_NO_NETWORK;
            return;
        }
        if (mIsServerBusy) {
            mUiStatus = ConnectionStatus.CONNECTED_SERVER_BUSY;
        } else if (mDeviceBoundInfo.pcOnline) {
            if (!mDeviceBoundInfo.pcRdpEnabled) {
                mUiStatus = ConnectionStatus.CONNECTED_PC_DISABLE_RDP;
            } else if (!mDeviceBoundInfo.pcCharging) {
                mUiStatus = ConnectionStatus.CONNECTED_PC_UNPLUGGED;
            } else {
                // An online, RDP-enabled, charging PC maps back to CONNECTING, since none of the
                // blocking conditions apply.
                mUiStatus = ConnectionStatus.CONNECTING;
            }
        } else {
            if (!mDeviceBoundInfo.pcBound) {
                mUiStatus = ConnectionStatus.CONNECTED_PAD;
            } else {
                mUiStatus = ConnectionStatus.CONNECTED_PC_OFFLINE;
            }
        }
    }

    public void updateServerState(boolean serverBusy) {
        GLog.d(TAG, "updateServerState: " + serverBusy);
        mIsServerBusy = serverBusy;
        updateUiStatus();
    }

    public void updateNetworkStatus(boolean validated) {
        mNetworkValidated = validated;
        updateUiStatus();
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public void setMediaInfo(MediaInfo mediaInfo) {
        mMediaInfo = mediaInfo;
    }

    public ConnectionStatus getUiStatus() {
        return mUiStatus;
    }

}
