/*
 * Defers finishing an Activity until a finish has been requested and the page is not showing.
 * finish() and onPause() each set their flag and then call doFinish. onResume marks the page shown
 * again, so a later pause can complete a pending finish.
 */
package com.xiaomi.smarthome.miui10;

import android.app.Activity;

import com.xiaomi.smarthome.library.log.MiJiaLog;

import java.util.Objects;

public class ActivityControl {
    private final Activity mActivity;
    private boolean mFinish;
    private static final String TAG = "ActivityControl";
    private boolean mShow;

    public ActivityControl(Activity activity) {
        this.mActivity  = activity;
    }

    public void finish() {
        mFinish = true;//仅代表页面处于finish
        MiJiaLog.onlyLogcat(TAG,"finish");
        doFinish();
    }

    public void onPause() {
        mShow = false;//仅代表页面处于onPause
        MiJiaLog.onlyLogcat(TAG,"onStop");
        doFinish();
    }

    public void onResume() {
        mShow = true;//仅代表页面处于显示状态
    }

    private void doFinish() {
        // A finish() while the page is shown does nothing; the next onPause then finishes it.
        if (!mShow && mFinish) {
            if (mActivity != null && !mActivity.isFinishing()) {
                Activity activity = Objects.requireNonNull(mActivity);
                activity.runOnUiThread(activity::finish);
            }
        }
    }

}
