/*
 * Declares the hooks that quick-connect code reaches through
 * QuickConnectManager.getQuickConnectProvider: Wi-Fi ScanResult handling, Device lookup and
 * updates, tokens and bind keys, login state, raw NetRequest sending, statistics records and hint
 * strings. Asynchronous operations report back through ConfigAsyncCallback, typed by their result
 * and ConfigNetError, except sendSmartHomeRequest, which uses NetCallback with NetResult and
 * NetError. A host installs its own implementation through
 * QuickConnectManager.setQuickConnectProvider; until then DefaultQuickConnectProvider answers
 * every call.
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

public interface IQuickConnectProvider {
    public Device parseFromScanResult(ScanResult wifi);

    public boolean isCameraDevice(Device device);

    public void writeLog(String tag, String logStr);

    public boolean containsInModelList(String deviceType);

    public Context getAppContext();

    public void removeScanResult(ScanResult wifi);

    public void forceUpdateDeviceRemote();

    public void updateDeviceProps(List<String> dids);

    public boolean onlyGetTokenOnce(String deviceTag);

    /**
     * The token comes back only through the callback as a String; the method itself returns
     * nothing.
     */
    public void fetchTokenByIp(String ip, ConfigAsyncCallback<String, ConfigNetError> asyncCallback);

    public void startConnectWifi();

    public int[] getScanWifiDeviceInternal(String deviceTag);

    public boolean isMiLoggedIn();

    /**
     * Delivers two String values as a Pair; DefaultQuickConnectProvider never calls back.
     */
    public void getLoginInfo(ConfigAsyncCallback<Pair<String, String>, ConfigNetError> asyncCallback);

    public String getModelByProductId(int productId);

    public void pollWifiDevice(long deviceTimeout, long deviceInterval, String ssid, String mdid, String did, String ip);

    public void getBindKey(ConfigAsyncCallback<String, ConfigNetError> asyncCallback);

    public void addSmartHomeStatRecord(String productId, String deviceTag, String macAddress, String uid, boolean isChinaServer);

    public String getCountryCode();

    public void sendSmartHomeRequest(NetRequest netRequest, NetCallback<NetResult, NetError> netCallback);

    /**
     * The result is a JSONObject, unlike getBindKey, whose result is a plain String.
     */
    public void getBindKey4DynamicDid(String mac, String ssid, ConfigAsyncCallback<JSONObject, ConfigNetError> asyncCallback);

    public void startNotifySuccess();

    /**
     * Paired with setCurrentScrollToDid and cleanScrollToDid; DefaultQuickConnectProvider keeps no
     * such value and returns null.
     */
    public String getCurrentScrollToDid();

    public void cleanScrollToDid();

    /**
     * The result arrives on the callback as an Integer.
     */
    public void bindDeviceWithCheck(Device device, ConfigAsyncCallback<Integer, ConfigNetError> asyncCallback);

    public String getUid();

    public boolean isUseWifiScanImprove();

    public boolean isForceBindKey(String deviceTag);

    public void updateDevicePropsByDevice(List<Device> dids);

    public void getLocalDeviceListAll(String deviceTag, ConfigAsyncCallback<List<Device>, ConfigNetError> asyncCallback);

    public void setCurrentScanDid(String did);

    public String getCountryDomain();

    public void addDevice(Device device);

    /**
     * The value is an untyped Object under a String key, so an implementation has to cast it
     * itself.
     */
    public void setSmartConfigDataProvider(String key, Object object);

    public String getSelectedSSID();

    public String getSelectedBSSID();

    public void addGpsInfoAsync(Device device);

    /**
     * Takes nine arguments, a Context among them, and hands the devices it finds to the callback
     * as a List of Device.
     */
    public void getNewDevice(Context context, String ssid, boolean ishidden, String bssid, String firmwareVersion, String mac, String ip, String nodeId, ConfigAsyncCallback<List<Device>, ConfigNetError> asyncCallback);

    public boolean needGetMiIOInfoForApConfig(String deviceTag);

    public boolean needSniffLocalDevice(String deviceTag);

    public boolean needSendConfigWithRouterMoreInfo(String deviceTag);

    public int getPollChangeSetInterval(String deviceTag);

    public int getSecureAuthFailedTextId();

    public String getDeviceFinderFailedHint();

    public String getDeviceFinderSuccessHint();

    public String getDeviceFinderBindByOtherHint();

    public void startWifiDeviceFinder();

    public void setCurrentScrollToDid(String mCurrentScrollTo);
}
