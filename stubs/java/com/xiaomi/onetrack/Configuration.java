/* Stand-in for the maker's OneTrack analytics SDK (not served): events go to logcat and nothing is kept or sent, only the members this app calls. */
package com.xiaomi.onetrack;

/**
 * How a OneTrack instance reports: app id, channel, mode, and whether it records crashes.
 */
public class Configuration {

    private final String mAppId;
    private final String mChannel;
    private final OneTrack.Mode mMode;
    private final boolean mExceptionCatcherEnable;
    private final boolean mUseCustomPrivacyPolicy;

    private Configuration(Builder builder) {
        mAppId = builder.mAppId;
        mChannel = builder.mChannel;
        mMode = builder.mMode;
        mExceptionCatcherEnable = builder.mExceptionCatcherEnable;
        mUseCustomPrivacyPolicy = builder.mUseCustomPrivacyPolicy;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getChannel() {
        return mChannel;
    }

    public boolean isExceptionCatcherEnable() {
        return mExceptionCatcherEnable;
    }

    @Override
    public String toString() {
        return "Configuration{appId=" + mAppId + ", channel=" + mChannel + ", mode=" + mMode
                + ", exceptionCatcher=" + mExceptionCatcherEnable
                + ", customPrivacyPolicy=" + mUseCustomPrivacyPolicy + "}";
    }

    public static class Builder {
        private String mAppId;
        private String mChannel;
        private OneTrack.Mode mMode = OneTrack.Mode.APP;
        private boolean mExceptionCatcherEnable;
        private boolean mUseCustomPrivacyPolicy;

        public Builder setAppId(String appId) {
            mAppId = appId;
            return this;
        }

        public Builder setChannel(String channel) {
            mChannel = channel;
            return this;
        }

        public Builder setMode(OneTrack.Mode mode) {
            mMode = mode;
            return this;
        }

        public Builder setExceptionCatcherEnable(boolean enable) {
            mExceptionCatcherEnable = enable;
            return this;
        }

        public Builder setUseCustomPrivacyPolicy(boolean useCustomPrivacyPolicy) {
            mUseCustomPrivacyPolicy = useCustomPrivacyPolicy;
            return this;
        }

        public Configuration build() {
            if (mAppId == null || mAppId.isEmpty()) {
                throw new IllegalArgumentException("appId is required");
            }
            return new Configuration(this);
        }
    }
}
