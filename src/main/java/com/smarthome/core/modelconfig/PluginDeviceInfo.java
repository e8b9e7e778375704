/*
 * Holds one model's settings as a plain mutable bean. Each private field has a getter and setter
 * that read or assign it directly, with no checks, conversions or copies, while mGateway and
 * mIsBluetoothSecurityChip are also public so callers can skip the accessors. No field depends on
 * another, so any mix of values is accepted and setting one never changes the rest. Nothing is
 * synchronized, so the class gives no guarantee about what another thread sees. toString reports
 * three identifying fields for logs.
 */
package com.smarthome.core.modelconfig;

import java.util.List;

/**
 * The cloud's configuration of one device model (product id, icons, set-up type "sc_type",
 * gateway abilities, localized name ...), filled from a DeviceResult by
 * ModelConfigUtils.transResultToDevice and serialized by DeviceResult.stringfyPluginDeviceInfo.
 */
public class PluginDeviceInfo {

    /**
     * Gateway ability bits (DeviceResult.mergeGateway); read directly as fields.
     */
    public int mGateway;
    /**
     * Public like mGateway, and also reached through getBluetoothSecurityChip and
     * setBluetoothSecurityChip, which drop the Is from the name; both routes work on this one
     * field, so a direct write is seen by the getter.
     */
    public int mIsBluetoothSecurityChip;
    /**
     * The only field given a starting value; every other int or long field reads 0, the other
     * boolean false, and each reference null until its setter runs.
     */
    private boolean mNeedSSID = true;
    /**
     * Null until setModel runs; toString prints it as is, so an unset model shows up as "null".
     */
    private String mModel;
    /**
     * Stays 0 until set, so from this object alone a product id of 0 can't be told apart from one
     * never filled in.
     */
    private int mProductId;
    private int mMinAppVersion;
    private String mIconOn;
    private String mIconOff;
    private String mIconOffline;
    private String mIconReal;
    private String mIconBluetoothPair;
    private int mPid;
    /**
     * Kept as raw text; nothing here compiles or checks it, so a malformed pattern is accepted and
     * only fails where a caller compiles it.
     */
    private String mModelRegex;
    private int mStatus;
    private int mBluetoothBindStyle;
    private int mOfflineEnter;
    private int mSupportPermissionControl;
    private int mBluetoothMatch;
    private int mBluetoothRssi;
    private int mScFailed;
    private int mSupportVoiceCtrl;
    private int mSupportOpHistory;
    private int mScType;
    private int mScStatus;
    /**
     * Null until set; the setter keeps the caller's list itself rather than a copy, so later
     * changes to that list show here and the getter hands out the same object.
     */
    private List<Integer> mScTypeMore;
    private int mBluetoothGateway;
    /**
     * Same rule as mScTypeMore: null until set, and the caller's list is kept by reference.
     */
    private List<Integer> mWifiSendWays;
    private boolean mSupport5G;
    private int mSubCategoryId;
    /**
     * Same reference rule as mScTypeMore; null until setRelations runs.
     */
    private List<String> mRelations;
    private int mRank;
    private int mInheritId;
    private int mMeshGateway;
    /**
     * A byte, so only -128 to 127 fit; a caller holding an int must cast, and a count of 200 cast
     * to byte is stored as -56.
     */
    private byte mMemberCnt;
    private long mVerifiedTime;
    /**
     * Same reference rule as mScTypeMore; null until setDisplayTypeList runs.
     */
    private List<Integer> mDisplayTypeList;
    private int mBrandId;
    private String mPrivacyVer;
    private int mEthType;
    private int mCentre;
    private String mLocalizations;
    private String mName;
    private String mDesc;
    private String mCategoryName;

    public String getModel() {
        return mModel;
    }

    public void setModel(String model) {
        this.mModel = model;
    }

    public int getProductId() {
        return mProductId;
    }

    public void setProductId(int productId) {
        this.mProductId = productId;
    }

    public int getMinAppVersion() {
        return mMinAppVersion;
    }

    public void setMinAppVersion(int minAppVersion) {
        this.mMinAppVersion = minAppVersion;
    }

    public String getIconOn() {
        return mIconOn;
    }

    public void setIconOn(String iconOn) {
        this.mIconOn = iconOn;
    }

    public String getIconOff() {
        return mIconOff;
    }

    public void setIconOff(String iconOff) {
        this.mIconOff = iconOff;
    }

    public String getIconOffline() {
        return mIconOffline;
    }

    public void setIconOffline(String iconOffline) {
        this.mIconOffline = iconOffline;
    }

    public String getIconReal() {
        return mIconReal;
    }

    public void setIconReal(String iconReal) {
        this.mIconReal = iconReal;
    }

    public String getIconBluetoothPair() {
        return mIconBluetoothPair;
    }

    public void setIconBluetoothPair(String iconBluetoothPair) {
        this.mIconBluetoothPair = iconBluetoothPair;
    }

    public int getPid() {
        return mPid;
    }

    public void setPid(int pid) {
        this.mPid = pid;
    }

    public String getModelRegex() {
        return mModelRegex;
    }

    public void setModelRegex(String modelRegex) {
        this.mModelRegex = modelRegex;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public int getBluetoothBindStyle() {
        return mBluetoothBindStyle;
    }

    public void setBluetoothBindStyle(int bluetoothBindStyle) {
        this.mBluetoothBindStyle = bluetoothBindStyle;
    }

    public int getOfflineEnter() {
        return mOfflineEnter;
    }

    public void setOfflineEnter(int offlineEnter) {
        this.mOfflineEnter = offlineEnter;
    }

    public int getSupportPermissionControl() {
        return mSupportPermissionControl;
    }

    public void setSupportPermissionControl(int supportPermissionControl) {
        this.mSupportPermissionControl = supportPermissionControl;
    }

    public int getBluetoothMatch() {
        return mBluetoothMatch;
    }

    public void setBluetoothMatch(int bluetoothMatch) {
        this.mBluetoothMatch = bluetoothMatch;
    }

    public int getBluetoothRssi() {
        return mBluetoothRssi;
    }

    public void setBluetoothRssi(int bluetoothRssi) {
        this.mBluetoothRssi = bluetoothRssi;
    }

    /**
     * Backed by mScFailed, although the accessor names capitalise SC.
     */
    public int getSCFailed() {
        return mScFailed;
    }

    public void setSCFailed(int scFailed) {
        this.mScFailed = scFailed;
    }

    public int getSupportVoiceCtrl() {
        return mSupportVoiceCtrl;
    }

    public void setSupportVoiceCtrl(int supportVoiceCtrl) {
        this.mSupportVoiceCtrl = supportVoiceCtrl;
    }

    public int getSupportOpHistory() {
        return mSupportOpHistory;
    }

    public void setSupportOpHistory(int supportOpHistory) {
        this.mSupportOpHistory = supportOpHistory;
    }

    public int getScType() {
        return mScType;
    }

    public void setScType(int scType) {
        this.mScType = scType;
    }

    public int getScStatus() {
        return mScStatus;
    }

    public void setScStatus(int scStatus) {
        this.mScStatus = scStatus;
    }

    /**
     * Returns the stored list or null, so callers need a null check before iterating.
     */
    public List<Integer> getScTypeMore() {
        return mScTypeMore;
    }

    public void setScTypeMore(List<Integer> scTypeMore) {
        this.mScTypeMore = scTypeMore;
    }

    public int getBluetoothGateway() {
        return mBluetoothGateway;
    }

    public void setBluetoothGateway(int bluetoothGateway) {
        this.mBluetoothGateway = bluetoothGateway;
    }

    public List<Integer> getWifiSendWays() {
        return mWifiSendWays;
    }

    public void setWifiSendWays(List<Integer> wifiSendWays) {
        this.mWifiSendWays = wifiSendWays;
    }

    public boolean isSupport5G() {
        return mSupport5G;
    }

    public void setSupport5G(boolean support5G) {
        this.mSupport5G = support5G;
    }

    /**
     * The accessors for mSubCategoryId, mRank and mInheritId keep the m in their names, and
     * callers must use those spellings.
     */
    public int getmSubCategoryId() {
        return mSubCategoryId;
    }

    public void setmSubCategoryId(int subCategoryId) {
        this.mSubCategoryId = subCategoryId;
    }

    public List<String> getRelations() {
        return mRelations;
    }

    public void setRelations(List<String> relations) {
        this.mRelations = relations;
    }

    public int getmRank() {
        return mRank;
    }

    public void setmRank(int rank) {
        this.mRank = rank;
    }

    public int getmInheritId() {
        return mInheritId;
    }

    public void setmInheritId(int inheritId) {
        this.mInheritId = inheritId;
    }

    public int getMeshGateway() {
        return mMeshGateway;
    }

    public void setMeshGateway(int meshGateway) {
        this.mMeshGateway = meshGateway;
    }

    public byte getMemberCnt() {
        return mMemberCnt;
    }

    public void setMemberCnt(byte memberCnt) {
        this.mMemberCnt = memberCnt;
    }

    public long getVerifiedTime() {
        return mVerifiedTime;
    }

    public void setVerifiedTime(long verifiedTime) {
        this.mVerifiedTime = verifiedTime;
    }

    public List<Integer> getDisplayTypeList() {
        return mDisplayTypeList;
    }

    public void setDisplayTypeList(List<Integer> displayTypeList) {
        this.mDisplayTypeList = displayTypeList;
    }

    public int getBrandId() {
        return mBrandId;
    }

    public void setBrandId(int brandId) {
        this.mBrandId = brandId;
    }

    public String getPrivacyVer() {
        return mPrivacyVer;
    }

    public void setPrivacyVer(String privacyVer) {
        this.mPrivacyVer = privacyVer;
    }

    public int getEthType() {
        return mEthType;
    }

    public void setEthType(int ethType) {
        this.mEthType = ethType;
    }

    public int getCentre() {
        return mCentre;
    }

    public void setCentre(int centre) {
        this.mCentre = centre;
    }

    public String getLocalizations() {
        return mLocalizations;
    }

    public void setLocalizations(String localizations) {
        this.mLocalizations = localizations;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getDesc() {
        return mDesc;
    }

    public void setDesc(String desc) {
        this.mDesc = desc;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public void setCategoryName(String categoryName) {
        this.mCategoryName = categoryName;
    }

    public int getBluetoothSecurityChip() {
        return mIsBluetoothSecurityChip;
    }

    public void setBluetoothSecurityChip(int isBluetoothSecurityChip) {
        mIsBluetoothSecurityChip = isBluetoothSecurityChip;
    }

    /**
     * The gateway ability bits (see mGateway).
     */
    public void setGateWay(int gateway) {
        // The only setter for mGateway; there is no matching getter, so readers use the public
        // field directly.
        mGateway = gateway;
    }

    /**
     * Whether set-up must ask for the Wi-Fi name (true unless the config says otherwise).
     */
    public boolean isNeedSSID() {
        return mNeedSSID;
    }

    /**
     * Setter of isNeedSSID().
     */
    public void setNeedSSID(boolean needSSID) {
        mNeedSSID = needSSID;
    }

    @Override
    public String toString() {
        // Only model, productId and scType are included, so icons, names and lists stay out of log
        // lines; a null model prints as "null" through string concatenation.
        return "PluginDeviceInfo{model=" + mModel + ", productId=" + mProductId + ", scType=" + mScType + "}";
    }
}
