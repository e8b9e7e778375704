/*
 * Serves as the base for the screens here: onCreate inflates the layout from getLayoutId, calls
 * initView and then initData, and finally hides the status and navigation bars in sticky immersive
 * fullscreen mode. Each lifecycle step is logged with the class name and hashCode so separate
 * instances can be told apart.
 */
package com.xiaomi.remotecontrol.ui.settings;

import android.os.Bundle;
import android.view.View;

import com.orhanobut.logger.Logger;

import miuix.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {

    protected abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(" ------ onCreate " + this.getClass().getSimpleName() + " " + hashCode() + "\r\n");
        int layoutResID = getLayoutId();
        // Must come before initView so subclasses can look up their views with findViewById.
        setContentView(layoutResID);
        initView();
        initData();
        // 全屏沉浸模式，隐藏状态栏和底部导航栏
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

    }

    public abstract void initView();

    protected abstract void initData();


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(" ====== onDestroy " + this.getClass().getSimpleName() + " " + hashCode() + "\r\n");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.d(" ------ onStart " + this.getClass().getSimpleName() + " " + hashCode() + "\r\n");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(" ====== onStop " + this.getClass().getSimpleName() + " " + hashCode() + "\r\n");
    }
}
