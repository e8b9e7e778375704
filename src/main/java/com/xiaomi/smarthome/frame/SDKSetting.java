/*
 * Builds an SDK configuration whose single option, the core service white list switch, must be set
 * explicitly, and build() throws otherwise. Constructing the setting writes the value into a
 * static field, so the most recent build() applies globally.
 */
package com.xiaomi.smarthome.frame;

public class SDKSetting {
    public static boolean ENABLE_CORE_SERVICE_WHITE_LIST;

    private SDKSetting(Builder builder) {
        ENABLE_CORE_SERVICE_WHITE_LIST = builder.enableCoreServiceWhiteList;
    }

    public static class Builder {
        boolean enableCoreServiceWhiteList;

        /**
         * Records whether the setter was called, since a false value alone cannot show that.
         */
        boolean enableCoreServiceWhiteList_IsSet = false;

        public Builder enableCoreServiceWhiteList(boolean enable) {
            this.enableCoreServiceWhiteList = enable;
            this.enableCoreServiceWhiteList_IsSet = true;
            return this;
        }

        public SDKSetting build() {
            if (!enableCoreServiceWhiteList_IsSet) {
                throw new RuntimeException("CoreServiceWhiteList not set");
            }
            return new SDKSetting(this);
        }
    }

}
