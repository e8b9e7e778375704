/*
 * Supplies a do-nothing implementation of IQuickConnectProvider, which QuickConnectManager holds
 * until a host installs its own provider. Each method either returns at once with no side effects
 * or gives back a fixed value: null for objects and arrays, false for checks, an empty string for
 * the model, country code and country domain, 0 for the text id and 5000 for the poll interval. No
 * asynchronous method calls its callback, so a caller waiting on one gets neither a result nor an
 * error. The class has no fields, so one instance can serve every caller.
 */
package com.xiaomi.smarthome.kuailian;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.util.Pair;

import com.xiaomi.smarthome.core.entity.net.NetError;
import com.xiaomi.smarthome.core.entity.net.NetRequest;
import com.xiaomi.smarthome.core.entity.net.NetResult;
import com.xiaomi.smarthome.core.server.internal.NetCallback;
import com.xiaomi.smarthome.device.Device;
import com.xiaomi.smarthome.domain.callback.ConfigAsyncCallback;
import com.xiaomi.smarthome.domain.callback.ConfigNetError;

import java.util.List;

import org.json.JSONObject;

public class DefaultQuickConnectProvider implements IQuickConnectProvider{
    /**
     * Returns null for any ScanResult, so a caller gets no Device and has to check for null before
     * using one.
     */
    @Override
    public Device parseFromScanResult(ScanResult wifi) {
        return null;
    }

    @Override
    public boolean isCameraDevice(Device device) {
        return false;
    }

    @Override
    public void writeLog(String tag, String log) {

    }

    @Override
    public boolean containsInModelList(String model) {
        return false;
    }

    @Override
    public Context getAppContext() {
        // Null here, unlike MiJiaEnvironment.getAppContext, which returns whatever context
        // setEnvironment stored.
        return null;
    }

    @Override
    public void removeScanResult(ScanResult wifi) {

    }

    @Override
    public void forceUpdateDeviceRemote() {

    }

    @Override
    public void updateDeviceProps(List<String> args) {

    }

    @Override
    public boolean onlyGetTokenOnce(String model) {
        return false;
    }

    /**
     * The callback is never invoked, either with a token or with a ConfigNetError.
     */
    @Override
    public void fetchTokenByIp(String host, ConfigAsyncCallback<String, ConfigNetError> callback) {

    }

    @Override
    public void startConnectWifi() {

    }

    @Override
    public int[] getScanWifiDeviceInternal(String ssid) {
        // Null rather than an empty array, so a caller has to null-check before reading its length
        // or indexing it.
        return null;
    }

    @Override
    public boolean isMiLoggedIn() {
        return false;
    }

    @Override
    public void getLoginInfo(final ConfigAsyncCallback<Pair<String, String>, ConfigNetError> asyncCallback) {

    }

    @Override
    public String getModelByProductId(int productId) {
        // Empty string rather than null, as with getCountryCode and getCountryDomain, so callers
        // can compare or concatenate it without a null check.
        return "";
    }

    /**
     * No polling starts, and nothing is reported for the given ssid, mdid, did or ip.
     */
    @Override
    public void pollWifiDevice(long deviceInterval, long deviceTimeout, String ssid, String mdid, String did, String ip) {

    }

    @Override
    public void getBindKey(ConfigAsyncCallback<String, ConfigNetError> callback) {

    }

    @Override
    public String getCountryCode() {
        return "";
    }

    @Override
    public void sendSmartHomeRequest(NetRequest request, NetCallback<NetResult, NetError> callback) {

    }

    @Override
    public void getBindKey4DynamicDid(String did, String model, ConfigAsyncCallback<JSONObject, ConfigNetError> asyncCallback) {

    }

    @Override
    public void startNotifySuccess() {

    }

    @Override
    public String getCurrentScrollToDid() {
        return null;
    }

    @Override
    public void cleanScrollToDid() {

    }

    @Override
    public void bindDeviceWithCheck(Device device, ConfigAsyncCallback<Integer, ConfigNetError> configAsyncCallback) {

    }

    @Override
    public String getUid() {
        return null;
    }

    @Override
    public boolean isUseWifiScanImprove() {
        return false;
    }

    @Override
    public boolean isForceBindKey(String deviceTag) {
        return false;
    }

    @Override
    public void updateDevicePropsByDevice(List<Device> devices) {

    }

    @Override
    public void getLocalDeviceListAll(String mac, ConfigAsyncCallback<List<Device>, ConfigNetError> callback) {

    }

    /**
     * The did is discarded; nothing here reads it back.
     */
    @Override
    public void setCurrentScanDid(String mCurrentScanDid) {

    }

    @Override
    public String getCountryDomain() {
        return "";
    }

    @Override
    public void addDevice(Device device) {

    }

    @Override
    public void setSmartConfigDataProvider(String severUrl, Object o) {

    }

    @Override
    public String getSelectedSSID() {
        return null;
    }

    @Override
    public String getSelectedBSSID() {
        return null;
    }

    @Override
    public void addSmartHomeStatRecord(String producuId, String model, String mac, String softVersion, boolean isSetWifiSuccess) {

    }

    @Override
    public void addGpsInfoAsync(Device newDevice) {

    }

    @Override
    public void getNewDevice(Context context, String newBssid, boolean isRetry, String newSsid, String oldBssid, String oldSsid, String token, String uid, ConfigAsyncCallback<List<Device>, ConfigNetError> asyncCallback) {

    }

    @Override
    public boolean needGetMiIOInfoForApConfig(String model) {
        return false;
    }

    @Override
    public boolean needSniffLocalDevice(String model) {
        return false;
    }

    @Override
    public boolean needSendConfigWithRouterMoreInfo(String model) {
        return false;
    }

    @Override
    public int getPollChangeSetInterval(String did) {
        // Returns 5000 for any did, null included, since the argument is never read.
        return 5000;
    }

    @Override
    public int getSecureAuthFailedTextId() {
        return 0;
    }

    @Override
    public String getDeviceFinderFailedHint() {
        // All three device finder hints are null, unlike the empty strings from getCountryCode and
        // getModelByProductId.
        return null;
    }

    @Override
    public String getDeviceFinderSuccessHint() {
        return null;
    }

    @Override
    public String getDeviceFinderBindByOtherHint() {
        return null;
    }

    @Override
    public void startWifiDeviceFinder() {

    }

    /**
     * The did is discarded, so getCurrentScrollToDid still returns null after this call.
     */
    @Override
    public void setCurrentScrollToDid(String did) {

    }
}
