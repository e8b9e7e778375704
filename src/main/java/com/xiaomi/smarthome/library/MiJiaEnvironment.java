/*
 * Keeps process-wide settings in static fields that any code reads through static getters: the
 * application Context, build type and publish flags, distribution channel, CPU architecture type
 * and several path and id strings. Values are filled in one step: a caller sets fields on a
 * Builder and passes it to setEnvironment, which copies every field into the statics. Before
 * setEnvironment runs, the getters return the field defaults: null context and channel, false
 * flags, 0 CPU type and empty strings for the mid path, host path, origin and both sids. A later
 * setEnvironment call overwrites all values, including ones the new Builder left at their
 * defaults.
 */
package com.xiaomi.smarthome.library;

import android.content.Context;

public final class MiJiaEnvironment {

    private static Context sAppContext;
    private static boolean sIsDebugBuildType;
    private static boolean sIsReleaseBuildType;
    private static boolean sIsSdkBuildType;
    private static boolean sIsInGreyPublish;
    private static boolean sIsPublishTypeDev;
    private static boolean sIsDevChannel;
    private static boolean sIsMiuiChannel;
    private static boolean sIsGooglePlayChannel;
    private static String sChannel;
    private static int sCPUArcType;
    /**
     * These start as empty strings, so the getters return "" rather than null before
     * setEnvironment; a Builder setter given null can still put null here.
     */
    private static String sMidPath = "";
    private static String sHostPath = "";
    private static String sOriginFrom = "";
    private static String sSid = "";
    private static String sSid_st = "";
    private static boolean withOutPrefix;

    public static final String AUDIO_CONFIG = "AUDIO_CONFIG";//音频配网入口
    public static final String AUDIO_CONFIG_P = "AUDIO_CONFIG_P";//音频配网入口
    public static final String COMMON_DATA_ACTION = "COMMON_DATA_ACTION";//通用数据Action

    /**
     * A null builder is rejected with a NullPointerException before any static field changes, so a
     * failed call leaves the previous environment in place.
     */
    public static void setEnvironment(MiJiaEnvironment.Builder builder) {
        if (builder == null) {
            throw new NullPointerException("MiJiaEnvironment builder is null");
        }
        // Each value is copied at call time, so later changes to the Builder have no effect until
        // setEnvironment is called again; the Context is the same object reference.
        sAppContext = builder.appContext;
        sIsDebugBuildType = builder.isDebugBuildType;
        sIsReleaseBuildType = builder.isReleaseBuildType;
        sIsSdkBuildType = builder.isSdkBuildType;
        sIsInGreyPublish = builder.isInGreyPublish;
        sIsPublishTypeDev = builder.isPublishTypeDev;
        sIsDevChannel = builder.isDevChannel;
        sIsMiuiChannel = builder.isMiuiChannel;
        sIsGooglePlayChannel = builder.isGooglePlayChannel;
        sChannel = builder.channel;
        sCPUArcType = builder.cpuArcType;
        sMidPath = builder.midPath;
        sHostPath = builder.hostPath;
        sOriginFrom = builder.originFrom;
        sSid = builder.sid;
        sSid_st = builder.sid_st;
        withOutPrefix = builder.withOutPrefix;
    }

    /**
     * Null until setEnvironment runs with a Builder whose context was set.
     */
    public static Context getAppContext() {
        return sAppContext;
    }

    public static boolean isWithOutPrefix() {
        return withOutPrefix;
    }

    public static String getMidPath() {
        return sMidPath;
    }

    public static String getHostPath() {
        return sHostPath;
    }

    public static String getSid() {
        return sSid;
    }

    public static String getSidST() {
        return sSid_st;
    }

    public static String getOriginFrom() {
        return sOriginFrom;
    }

    public static boolean isDebugBuildType() {
        return sIsDebugBuildType;
    }

    public static boolean isReleaseBuildType() {
        return sIsReleaseBuildType;
    }

    public static boolean isSdkBuildType() {
        return sIsSdkBuildType;
    }

    public static boolean isInGreyPublish() {
        return sIsInGreyPublish;
    }

    public static boolean isPublishTypeDev() {
        return sIsPublishTypeDev;
    }

    public static boolean isDevChannel() {
        return sIsDevChannel;
    }

    public static boolean isMiuiChannel() {
        return sIsMiuiChannel;
    }

    /**
     * True if either flag is set: debug build false with dev channel true gives true, and only
     * both false gives false.
     */
    public static boolean isDebugBuildOrDevChannel() {
        return sIsDebugBuildType || sIsDevChannel;
    }

    public static boolean isGooglePlayChannel() {
        return sIsGooglePlayChannel;
    }

    public static String getChannel() {
        return sChannel;
    }

    /**
     * Whatever int the builder held, or 0 when setCPUArcType was never called.
     */
    public static int getCPUArcType() {
        return sCPUArcType;
    }

    /**
     * Collects values for setEnvironment; each setter stores one value and returns this builder so
     * calls can be chained, and any field left unset keeps the default declared here.
     */
    public static class Builder {
        private Context appContext;
        private String midPath = "";
        private String hostPath = "";
        private String originFrom = "";
        private String sid = "";
        private String sid_st = "";
        private boolean isDebugBuildType;
        private boolean isReleaseBuildType;
        private boolean isSdkBuildType;
        private boolean isInGreyPublish;
        private boolean isPublishTypeDev;
        private boolean isDevChannel;
        private boolean isMiuiChannel;
        private boolean isGooglePlayChannel;
        private boolean withOutPrefix = false;
        /**
         * channel and cpuArcType have no explicit initialiser, so a builder that never sets them
         * passes null and 0.
         */
        private String channel;
        private int cpuArcType;

        public Builder setContext(Context appContext) {
            this.appContext = appContext;
            return this;
        }

        public Builder setWithOutPrefix(boolean withOutPrefix) {
            this.withOutPrefix = withOutPrefix;
            return this;
        }

        public Builder setMidPath(String midPath) {
            this.midPath = midPath;
            return this;
        }
        public Builder setHostPath(String hostPath) {
            this.hostPath = hostPath;
            return this;
        }

        public Builder setOriginFrom(String originFrom) {
            this.originFrom = originFrom;
            return this;
        }

        public Builder setSid(String sid) {
            this.sid = sid;
            return this;
        }
        public Builder setSid_st(String sid_st) {
            this.sid_st = sid_st;
            return this;
        }

        public Builder setIsDebugBuildType(boolean isDebugBuildType) {
            this.isDebugBuildType = isDebugBuildType;
            return this;
        }

        public Builder setIsReleaseBuildType(boolean isReleaseBuildType) {
            this.isReleaseBuildType = isReleaseBuildType;
            return this;
        }

        public Builder setIsSdkBuildType(boolean isSdkBuildType) {
            this.isSdkBuildType = isSdkBuildType;
            return this;
        }

        public Builder setIsInGreyPublish(boolean isInGreyPublish) {
            this.isInGreyPublish = isInGreyPublish;
            return this;
        }

        public Builder setIsPublishTypeDev(boolean isPublishTypeDev) {
            this.isPublishTypeDev = isPublishTypeDev;
            return this;
        }

        public Builder setIsDevChannel(boolean isDevChannel) {
            this.isDevChannel = isDevChannel;
            return this;
        }

        public Builder setIsMiuiChannel(boolean isMiuiChannel) {
            this.isMiuiChannel = isMiuiChannel;
            return this;
        }

        public Builder setIsGooglePlayChannel(boolean isGooglePlayChannel) {
            this.isGooglePlayChannel = isGooglePlayChannel;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setCPUArcType(int cpuArcType) {
            this.cpuArcType = cpuArcType;
            return this;
        }

        /**
         * Returns the same builder rather than a new object, so it only ends a chain;
         * setEnvironment reads the builder's fields directly and works with or without this call.
         */
        public Builder build() {
            return this;
        }
    }
}
