/*
 * Hosts PrivacyFragment as a settings screen and quits or warns when the controlled side ends the
 * connection. initData puts a new PrivacyFragment into the fragment container. onCreate subscribes
 * to the pc_confirm_disconnected bus channel with this activity as lifecycle owner.
 */
package com.xiaomi.remotecontrol.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cody.bus.ElegantBus;
import cody.bus.ObserverWrapper;

import com.melrino.mipad.R;
import com.melrino.mipad.event.LibPcConfirmDisconnectEvent;
import com.xiaomi.remotecontrol.ui.settings.fragemnt.PrivacyFragment;
import com.xiaomi.remotecontrol.util.DeviceUtil;

public class PrivacyActivity extends BaseActivity {

    Fragment settingPrivacyFragment;

    /**
     * Launches with a plain intent that carries no extras or flags.
     */
    public static void startSettingPrivacyActivity(Activity activity) {
        activity.startActivity(new Intent(activity, PrivacyActivity.class));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting_privacy;
    }

    @Override
    protected void initData() {
        settingPrivacyFragment = new PrivacyFragment();
        // Uses replace rather than add, so the container holds just this one fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, settingPrivacyFragment).commit();
    }

    @Override
    public void initView() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initMsgBus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // 设置被控断开事件( 被控主动发起 )
    private void initMsgBus() {
        ElegantBus.getDefault("pc_confirm_disconnected", LibPcConfirmDisconnectEvent.class)
                .observe(this, new ObserverWrapper<LibPcConfirmDisconnectEvent>() {
                    @Override
                    public void onChanged(@Nullable LibPcConfirmDisconnectEvent object) {
                        // A non-null event with request code 31 shows a toast with the event's
                        // reason; any other code, or a null event, quits the app's running state.
                        if (object != null && object.reqCode == 31) {
                            DeviceUtil.exitToast(PrivacyActivity.this, object.reason);
                        } else {
                            DeviceUtil.quitAppFromRunningState(PrivacyActivity.this);
                        }
                    }
                });
    }
}
