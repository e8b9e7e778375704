/*
 * Builds the main settings page, with a version label, a video-quality switch, and rows that open
 * the privacy screen and the help page. The switch mirrors the stored video mode. Each toggle
 * writes the new mode to ApplicationConfig and then tells ConnectionStateManager to apply it.
 */
package com.xiaomi.remotecontrol.ui.settings.fragemnt;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.melrino.mipad.R;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.Constant;
import com.xiaomi.remotecontrol.MiApp;
import com.xiaomi.remotecontrol.state.ConnectionStateManager;
import com.xiaomi.remotecontrol.ui.settings.PrivacyActivity;
import com.xiaomi.remotecontrol.ui.settings.SettingsActivity;
import com.xiaomi.remotecontrol.ui.settings.WebViewActivity;
import com.xiaomi.remotecontrol.util.OneTrackUtil;

import miuix.appcompat.app.Fragment;
import miuix.slidingwidget.widget.SlidingSwitchCompat;

public class SettingsFragment extends Fragment {
    private static final String TAG = "SettingFragment";
    private SlidingSwitchCompat switchCompatVideoMode;
    private TextView localVersion;
    private TextView newVersion;
    private TextView updateVersion;
    private View lly_help;
    private View lly_privacy;

    @Nullable
    @Override
    public View onInflateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View settingsView = inflater.inflate(R.layout.fragment_setting, container, false);
        switchCompatVideoMode = settingsView.findViewById(R.id.switch_videoMode);
        localVersion = settingsView.findViewById(R.id.localVersion);
        newVersion = settingsView.findViewById(R.id.newVersion);
        updateVersion = settingsView.findViewById(R.id.updateVersion);
        lly_privacy = settingsView.findViewById(R.id.lly_privacy);
        lly_help = settingsView.findViewById(R.id.lly_help);
        // The version text is a fixed string, and the new-version and update rows are always
        // hidden.
        localVersion.setText(getString(R.string.local_version, "5.3.1"));
        newVersion.setVisibility(View.GONE);
        updateVersion.setVisibility(View.GONE);
        // video mode 0 is HD, 1 is the alternative mode
        switchCompatVideoMode.setChecked(ApplicationConfig.getInstance().getVideoMode() == Constant.VIDEO_MODE_QUALITY);
        // The listener is attached after setChecked, so setting the initial state neither writes
        // the mode back nor notifies the connection.
        switchCompatVideoMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // When on, quality mode is stored and an HD-mode event is logged with the account id;
            // when off, fluent mode is stored and no event is logged. In both cases setVideoMode
            // runs after the mode is stored.
            if (isChecked) {
                ApplicationConfig.getInstance().setVideoMode(Constant.VIDEO_MODE_QUALITY);
                OneTrackUtil.getInstance(getContext()).openHDMode(ApplicationConfig.getInstance().getAccountId());
            } else {
                ApplicationConfig.getInstance().setVideoMode(Constant.VIDEO_MODE_FLUENT);
            }
            ConnectionStateManager.getInstance().setVideoMode();
        });

        lly_privacy.setOnClickListener((v) -> {
            // The privacy screen opens only when the host is SettingsActivity; in any other host
            // the row does nothing.
            if (getActivity() instanceof SettingsActivity) {
                PrivacyActivity.startSettingPrivacyActivity(getActivity());
            }
        });
        lly_help.setOnClickListener((v) -> {
            Intent skip2Help = new Intent(getActivity(), WebViewActivity.class);
            // The help URL is the app base URL with /api/manual/ appended.
            skip2Help.putExtra("WEB_URL", MiApp.getBaseUrl()+"/api/manual/");
            skip2Help.putExtra("title", getString(R.string.user_help));
            startActivity(skip2Help);
        });
        return settingsView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
