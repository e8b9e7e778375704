package com.xiaomi.smarthome.core.stat;

import android.content.Context;

import com.xiaomi.smarthome.device.Device;

import java.util.Collection;

class StatDepApiDefaultImpl extends StatDepApi {
    StatDepApiDefaultImpl() {
    }

    @Override
    public boolean isUsrExpPlanEnabled(Context context) {
        return false;
    }

    @Override
    public String takeStatSession(long stat_count, long delta_time) {
        // Returns an empty string rather than null, whatever counts are passed.
        return "";
    }

    @Override
    public boolean reportStatRecord(String record, boolean immediately) {
        return false;
    }

    @Override
    public boolean isCoreReady() {
        return false;
    }

    @Override
    public boolean isAppForeground() {
        return false;
    }

    @Override
    public void upload_pushid_empty(String pushid) {
    }

    @Override
    public void operateCardStat(Device device) {
    }

    @Override
    public void report_spec_result(long t1, String t2, boolean t3, int t4, Collection<String> t5, String t6, String t7) {
    }
}
