/*
 * Dialog that shows the given text and runs a five-second countdown, updating a label once per
 * second. When the countdown ends, it calls DeviceUtil.quitAppFromRunningState with the activity.
 * It cannot be closed by touching outside it.
 */
package com.melrino.mipad.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrino.mipad.R;
import com.xiaomi.remotecontrol.util.DeviceUtil;

public class MiLogOutDialog extends Dialog {
    TextView tvOut, tvTimeTaskOut;
    Activity activity;
    String dialogText;

    public MiLogOutDialog(Activity activity, String dialogText) {
        super(activity, R.style.DialogScaleStyle);
        this.activity = activity;
        this.dialogText = dialogText;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_out_layout);
        tvOut = findViewById(R.id.tvOut);
        tvTimeTaskOut = findViewById(R.id.tvTimeTaskOut);
        setCanceledOnTouchOutside(false);
        getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tvOut.setText(dialogText);

        // Started in onCreate with a 5000 ms total and 1000 ms steps.
        new CountDownTimer(5000, 1000) {

            public void onTick(long millisUntilFinished) {
                // Adding 100 ms before the integer division absorbs ticks that arrive a little
                // early. For example, 4985 ms becomes (4985+100)/1000 = 5 rather than 4.
                long mTime = (millisUntilFinished + 100) / 1000;
                if (tvTimeTaskOut != null) {
                    tvTimeTaskOut.setText(activity.getString(R.string.quit_out_task, mTime));
                }
            }

            public void onFinish() {
                DeviceUtil.quitAppFromRunningState(activity);
            }
        }.start();
    }
}
