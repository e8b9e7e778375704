/*
 * Hosts SettingsFragment as the main settings screen and reacts when the controlled side ends the
 * connection. initData hides the action bar if there is one, subscribes to the
 * pc_confirm_disconnected bus channel and puts a new SettingsFragment into the fragment container.
 */
package com.xiaomi.remotecontrol.ui.settings;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cody.bus.ElegantBus;
import cody.bus.ObserverWrapper;

import com.melrino.mipad.R;
import com.melrino.mipad.event.LibPcConfirmDisconnectEvent;
import com.xiaomi.remotecontrol.ui.settings.fragemnt.SettingsFragment;
import com.xiaomi.remotecontrol.util.DeviceUtil;

import miuix.appcompat.app.ActionBar;

public class SettingsActivity extends BaseActivity {

    Fragment settingFragment;

    public static void startSettingActivity(Activity activity) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        // FLAG_ACTIVITY_FORWARD_RESULT passes the caller's result target on to this activity, so a
        // result set here goes to whichever activity started the caller for a result.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void initData() {
        ActionBar actionBar = getAppCompatActionBar();
        // getAppCompatActionBar can return null, so the bar is hidden only when one exists.
        if (actionBar != null) {
            actionBar.hide();
        }
        initMsgBus();
        settingFragment = new SettingsFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,settingFragment).commit();
    }

    @Override
    public void initView() {

    }

    // 设置被控断开事件( 被控主动发起 )
    private void initMsgBus() {
        ElegantBus.getDefault("pc_confirm_disconnected", LibPcConfirmDisconnectEvent.class)
                .observe(this, new ObserverWrapper<LibPcConfirmDisconnectEvent>() {
                    @Override
                    public void onChanged(@Nullable LibPcConfirmDisconnectEvent object) {
                        // Request code 31 on a non-null event shows the reason as a toast;
                        // anything else, null included, quits the app's running state.
                        if (object != null && object.reqCode == 31) {
                            DeviceUtil.exitToast(SettingsActivity.this, object.reason);
                        } else {
                            DeviceUtil.quitAppFromRunningState(SettingsActivity.this);
                        }
                    }
                });
    }
}
