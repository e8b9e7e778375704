/*
 * Hosts the privacy screen by placing a new SettingPrivacyFragment in its fragment container. It
 * is registered on the default EventBus for its lifetime and handles a disconnect-confirm event.
 * Request code 31 stops the service connection and shows a logout dialog; any other code quits the
 * running session and finishes the activity. It does not subscribe to log-upload events.
 */
package com.melrino.mipad.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.melrino.mipad.R;
import com.melrino.mipad.activity.BaseActivity;
import com.melrino.mipad.activity.LoginPresenter;
import com.melrino.mipad.event.LibPcConfirmDisconnetEvent;
import com.melrino.mipad.service.ServiceConnectionManager;
import com.melrino.mipad.widget.MiLogOutDialog;
import com.orhanobut.logger.Logger;
import com.obmerex.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingPrivacyActivity extends BaseActivity {
    Fragment settingPrivacyFragment;

    @Override
    public void initView() {

    }

    @Override
    protected void initData() {
        settingPrivacyFragment = new SettingPrivacyFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, settingPrivacyFragment).commit();
    }

    public static void startSettingPrivacyActivity(Activity act) {
        // Unlike startSettingActivity, this adds no intent flags.
        act.startActivity(new Intent(act, SettingPrivacyActivity.class));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy; without it, the bus would keep delivering
        // events to this activity after it is destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void libPcConfirmDisconnetEven(LibPcConfirmDisconnetEvent event) {
        Logger.d("EVENTBUS on " + event.getClass().getSimpleName());
        Logger.d(event.toString());
        LogUtils.d("LibPcConfirmDisconnetEvent");
        // Code 31 keeps this screen open behind the logout dialog; other codes end the session and
        // close the screen.
        if (event.reqCode == 31) {
            if (event.isAutoStop) {
                ServiceConnectionManager.stopService(this);
                // 弹出确认窗口
                exitToast(R.string.quit_out);
            } else {
                ServiceConnectionManager.stopService(this);
                // 弹出确认窗口
                exitToast(R.string.quit_out);
            }
        } else {
            LoginPresenter.getInstance().quitAppFromRunningState(this);
            finish();
        }
    }

    private void exitToast(int resId) {
        MiLogOutDialog miLogOutDialog = new MiLogOutDialog(this, getString(resId));
        miLogOutDialog.show();
    }

    @Override
    protected int getLayoutId() {
        // This layout must also provide fragment_container, because initData replaces into it.
        return R.layout.activity_setting_privacy;
    }
}
