/*
 * Hosts the settings screen: initData places a new SettingFragment in the fragment container, and
 * the activity listens on the default EventBus from onCreate until onDestroy. A disconnect-confirm
 * event with request code 31 stops the service connection and shows a logout dialog with the quit
 * message. Any other code quits the running session through the login presenter and closes this
 * screen. A log-uploaded event shows a long toast with the upload result.
 */
package com.melrino.mipad.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melrino.mipad.R;
import com.melrino.mipad.activity.BaseActivity;
import com.melrino.mipad.activity.GlobalConfig;
import com.melrino.mipad.activity.LoginPresenter;
import com.melrino.mipad.event.LibPcConfirmDisconnetEvent;
import com.melrino.mipad.event.LogUploadedEvent;
import com.melrino.mipad.service.ServiceConnectionManager;
import com.melrino.mipad.widget.MiLogOutDialog;
import com.orhanobut.logger.Logger;
import com.obmerex.utils.LogUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends BaseActivity {
    Fragment settingFragment;

    @Override
    public void initView() {

    }

    @Override
    protected void initData() {
        settingFragment = new SettingFragment();
        // replace is used instead of add, so the container ends up holding only this one fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, settingFragment).commit();
    }

    public static void startSettingActivity(Activity act) {
        Intent intent = new Intent(act, SettingActivity.class);
        // If act was itself started for a result, this flag makes SettingActivity answer act's
        // caller instead of act.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        act.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate and removed in onDestroy, so both subscriber methods run
        // on the main thread only while this activity exists.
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
            // Any request code other than 31 ends the running state and finishes the activity
            // without showing a dialog.
            LoginPresenter.getInstance().quitAppFromRunningState(this);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(LogUploadedEvent messageEvent) {
        // Uses the context kept by GlobalConfig rather than this activity for the toast.
        Toast.makeText(GlobalConfig.getInstance().getCtx(), "Log上传成功," + messageEvent.result, Toast.LENGTH_LONG).show();
    }

    private void exitToast(int resId) {
        // Builds a new dialog on each call; no field keeps a reference to it.
        MiLogOutDialog miLogOutDialog = new MiLogOutDialog(this, getString(resId));
        miLogOutDialog.show();
    }

    @Override
    protected int getLayoutId() {
        // Its layout must provide fragment_container, because initData replaces into it.
        return R.layout.activity_setting;
    }
}
