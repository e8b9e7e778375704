/*
 * Builds the settings page: onCreateView inflates the layout, looks up its views and wires each
 * one to a handler that reads or writes GlobalConfig, SharedPreferenceUtils or the event bus. Two
 * hidden tap counters turn repeated taps into debug actions: the title reports the connection
 * mode, and the version label uploads the in-memory log. The new-version row and update button
 * appear only when a stored version code is above 434, and checkUpdate is what stores that code,
 * so the row reflects the last update check. Each switch maps checked to mode 0 and unchecked to
 * mode 1.
 */
package com.melrino.mipad.activity.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.melrino.mipad.R;
import com.melrino.mipad.activity.GlobalConfig;
import com.melrino.mipad.activity.WebViewActivity;
import com.melrino.mipad.event.VideoModeSetEvent;
import com.melrino.mipad.service.DeviceStateManager;
import com.melrino.mipad.widget.MiUpdateDialog;
import com.orhanobut.logger.MemLogStrategy;
import com.obmerex.utils.SharedPreferenceUtils;
import com.obmerex.utils.ToastUtils;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;

import miuix.appcompat.app.AlertDialog;
import miuix.slidingwidget.widget.SlidingSwitchCompat;

import org.greenrobot.eventbus.EventBus;

public class SettingFragment extends Fragment {


    SlidingSwitchCompat switchCompatVideoMode;
    SwitchCompat switchKeyboardMode;
    View lly_privacy;
    View btn_close;
    View lly_help;
    TextView localVersion;
    TextView newVersion;
    TextView updateVersion;
    View tvSetting;
    AlertDialog miCheckUpdate;

    /**
     * Only tvSetting's listener uses this limit; the log-upload counter has its own limit of more
     * than five taps.
     */
    private static final int CLICK_THRESHOLD = 3; // 点击阈值，表示连续点击次数
    /**
     * Counts taps on the version label and goes back to 0 each time an upload starts.
     */
    int uploadLogClickCount = 0;
    private int clickCount = 0; //点击计数标



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        switchCompatVideoMode = view.findViewById(R.id.switch_videoMode);
        localVersion = view.findViewById(R.id.localVersion);
        newVersion = view.findViewById(R.id.newVersion);
        updateVersion = view.findViewById(R.id.updateVersion);
        tvSetting = view.findViewById(R.id.tvSetting);
        lly_privacy = view.findViewById(R.id.lly_privacy);
        btn_close = view.findViewById(R.id.btn_close);
        lly_help = view.findViewById(R.id.lly_help);
        switchKeyboardMode = view.findViewById(R.id.switch_keyboard_modeMode);

        // The displayed local version is a fixed string that matches the 434 and "4.3.4" defaults
        // read below.
        localVersion.setText(getActivity().getString(R.string.local_version, "4.3.4"));

        //设置界面点击3次检测连接方式
        tvSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount++;
                // The counter is tested for equality and then reset, so taps 1 and 2 do nothing,
                // tap 3 shows the mode, and tap 6 shows it again.
                if (clickCount == CLICK_THRESHOLD) {
                    String text = DeviceStateManager.getInstance().isDirectConnection() ? "当前连接为直连模式" : "当前连接为转发模式";
                    ToastUtils.show(text);
                    clickCount = 0;
                }
            }
        });

        //开始上传log的点击
        localVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadLogClickCount++;
                // The test is strictly greater than 5, so the sixth tap starts the upload; after
                // the reset to 0, six more taps are needed.
                if (uploadLogClickCount > 5) {
                    // Sets the log level to 2 before uploading the "mem" buffer; nothing here
                    // restores the previous level.
                    GlobalConfig.getInstance().setLogLevel(2);
                    uploadLogClickCount = 0;
                    MemLogStrategy.WriteHandler.upload("mem");
                    Toast.makeText(getContext(), "开始上传Log", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Both defaults equal the built-in version, so with nothing stored the test is 434 < 434,
        // which is false, and the rows stay hidden. If a check stored code 440, then 434 < 440
        // shows the row with the stored name.
        int newVersionCode = SharedPreferenceUtils.getInt(MiUpdateDialog.newVersionCodeKey, 434);
        String newVersion = SharedPreferenceUtils.getString(MiUpdateDialog.newVersionKey, "4.3.4");
        if (434 < newVersionCode) {
            this.newVersion.setVisibility(View.VISIBLE);
            this.newVersion.setText(getActivity().getString(R.string.new_version, newVersion));
            this.updateVersion.setVisibility(View.VISIBLE);
        } else {
            this.newVersion.setVisibility(View.GONE);
            this.updateVersion.setVisibility(View.GONE);
        }
        updateVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdate();
            }
        });


        // Checked means video mode 0, and any other stored value shows unchecked. The state is set
        // before the listener is attached, so this initial setChecked neither writes back nor
        // posts an event.
        switchCompatVideoMode.setChecked(GlobalConfig.getInstance().getVideoMode() == 0 ? true : false);
        switchCompatVideoMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    GlobalConfig.getInstance().setVideoMode(0);
                } else {
                    GlobalConfig.getInstance().setVideoMode(1);
                }
                // Posted after every change; the event carries no value, so subscribers have to
                // read the new mode from GlobalConfig.
                EventBus.getDefault().post(new VideoModeSetEvent());
            }
        });


        // Uses the same mapping as video mode (0 checked, 1 unchecked), but a change here posts no
        // event.
        switchKeyboardMode.setChecked(GlobalConfig.getInstance().getKeyBoardMode() == 0 ? true : false);
        switchKeyboardMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    GlobalConfig.getInstance().setKeyBoardMode(0);
                } else {
                    GlobalConfig.getInstance().setKeyBoardMode(1);
                }

            }
        });

        lly_privacy.setOnClickListener(view1 -> {
            // Opens the privacy screen only when the host is SettingActivity; in any other host
            // the tap does nothing.
            if (getActivity() instanceof SettingActivity) {
                SettingPrivacyActivity.startSettingPrivacyActivity(getActivity());
            }
        });

        // Finishes the whole hosting activity, not just this fragment.
        btn_close.setOnClickListener(view1 -> getActivity().finish());
        lly_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("WEB_URL", "https://remote.example/api/manual/");
                intent.putExtra("title", getString(R.string.user_help));
                startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Auto-popup is turned off, so the only dialog shown is the one from this listener. A result
     * of 0 while the fragment is still attached shows the update dialog and stores the offered
     * version code and name. The next onCreateView then shows the new-version row. Any other
     * result, or one that arrives after the screen closed, does nothing.
     */
    private void checkUpdate() {
        XiaomiUpdateAgent.setUpdateAutoPopup(false);
        XiaomiUpdateAgent.setUpdateListener((i, updateResponse) -> {
            if (i == 0 && isAdded()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                builder.setTitle(R.string.mi_dialog_version_test);
                builder.setMessage(updateResponse.updateLog);
                builder.setNegativeButton(R.string.mi_dialog_not_update, (dialog, which) -> dialog.dismiss());
                builder.setPositiveButton(R.string.mi_dialog_confirm_update, (dialog, which) -> {
                    // The market URI names this app's package and asks the store to start the
                    // download at once.
                    Uri uri = Uri.parse("market://details?id=com.melrino.mipad&ref=browser&startDownload=true");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(intent);
                });
                miCheckUpdate = builder.create();
                miCheckUpdate.show();
                // Saved whichever button the user picks, so declining the update still leaves the
                // new-version row visible on later visits.
                SharedPreferenceUtils.putInt(MiUpdateDialog.newVersionCodeKey, updateResponse.versionCode);
                SharedPreferenceUtils.putString(MiUpdateDialog.newVersionKey, updateResponse.versionName);
            }
        });
        // The listener is registered before the request starts, so the result is not missed.
        XiaomiUpdateAgent.update(requireContext(), false);
    }

}
