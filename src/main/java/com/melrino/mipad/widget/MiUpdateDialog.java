/*
 * Shows an update offer built from a Versions object and downloads the new APK with the appupdate
 * library's DownloadManager. The constructor stores the offered code and version text in shared
 * preferences; onCreate compares them with 434 to decide whether the update is forced and whether
 * it is newer, calls OnCheckDoneListener at once when it is not newer, then wires the views.
 * Tapping update starts the download and swaps the update panel for a progress bar, which done or
 * error swaps back; cancel notifies both listeners and dismisses. The back key is swallowed, so it
 * never closes the dialog.
 */
package com.melrino.mipad.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.azhon.appupdate.listener.OnDownloadListener;
import com.azhon.appupdate.manager.DownloadManager;
import com.melrino.mipad.R;
import com.melrino.mipad.data.entity.Versions;
import com.obmerex.utils.LogUtils;
import com.obmerex.utils.SharedPreferenceUtils;

import java.io.File;

public class MiUpdateDialog extends Dialog {
    private Versions mVersions;
    Activity mActivity;
    TextView versionName;
    TextView versionPck;
    TextView updateContent;
    TextView tv_cancel;
    TextView tv_sure;
    View newUpdate;
    ProgressBar customProgressBar;
    boolean needForceUpdate;
    boolean hasNewUpdate;
    DownloadManager manager;
    public static  String newVersionCodeKey="newVersionCodeKey";
    public static  String newVersionKey="newVersionKey";
    OnCheckDoneListener onCheckDoneListener;
    /**
     * versions must be non-null here, since its code and text are read immediately.
     */
    public MiUpdateDialog(Activity activity, Versions versions,OnCheckDoneListener onCheckDoneListener) {
        super(activity, R.style.DialogScaleStyle);
        mVersions=versions;
        mActivity=activity;
        // Saved as soon as the dialog is built, before it shows and whether or not the version is
        // newer.
        SharedPreferenceUtils.putInt(newVersionCodeKey,versions.getCode());
        SharedPreferenceUtils.putString(newVersionKey,versions.getVersionText());
        this.onCheckDoneListener=onCheckDoneListener;
    }
    public interface OnCheckDoneListener{
        void done();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update_title);
        setCanceledOnTouchOutside(false);
        // Applied after setContentView so the window wraps the inflated content.
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);//上述代码是自定义弹窗大小。
        // 434 为当前应用版本号
        needForceUpdate=434<mVersions.getMinCode();
        // Example: minCode 440 makes the update forced, while 434 does not (strict less-than);
        // code 434 calls done() right away, yet the dialog still builds its views and nothing here
        // dismisses it.
        hasNewUpdate=434<mVersions.getCode();
        if(hasNewUpdate==false&&onCheckDoneListener!=null){
            onCheckDoneListener.done();
        }
        initView();

    }
    private void initView() {
        versionName=findViewById(R.id.tv_version);
        versionPck=findViewById(R.id.tv_pkg);
        updateContent=findViewById(R.id.tv_update_content);
        tv_cancel=findViewById(R.id.tv_cancel);
        newUpdate=findViewById(R.id.newUpdate);
        customProgressBar=findViewById(R.id.customProgressBar);
        tv_sure=findViewById(R.id.tv_update);
        if(mVersions!=null){
            versionName.setText(getContext().getString(R.string.update_version,mVersions.getVersionText()));
            // The size is divided by 1024 twice before "MB" is appended.
            versionPck.setText(getContext().getString(R.string.update_version_pck,mVersions.getApkSize()/1024/1024+"MB"));
            updateContent.setText(mVersions.getDescriptions());
            // Forced: no cancel button and no outside-tap dismissal, so with back swallowed only
            // the update path remains. Not forced: an outside tap also dismisses, but that path
            // does not call onCheckDoneListener.
            if(needForceUpdate){
                setCanceledOnTouchOutside(false);
                tv_cancel.setVisibility(View.GONE);
            }else{
                setCanceledOnTouchOutside(true);
                tv_cancel.setVisibility(View.VISIBLE);
            }
        }
        initData();
        initEvent();
    }

    private void initData() {


    }

    private void initEvent() {
        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener is told before the download starts.
                if(sureOnclickListener!=null){
                    sureOnclickListener.onSureClick();
                }
                // download() catches its own exceptions, so the swap to the progress bar below
                // runs even if setup failed.
                download(getContext(),mVersions);
                newUpdate.setVisibility(View.GONE);
                customProgressBar.setVisibility(View.VISIBLE);
            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(cancelOnclickListener!=null){
                    cancelOnclickListener.onCancelClick();
                }
                // Cancel is the only path here that reports the check done after the dialog was
                // shown.
                if(onCheckDoneListener!=null){
                    onCheckDoneListener.done();
                }
                dismiss();
            }
        });

    }

    private onCancelOnclickListener cancelOnclickListener;
    private onSureOnclickListener sureOnclickListener;

    public void setCancelOnclickListener(onCancelOnclickListener cancelOnclickListener) {
        this.cancelOnclickListener = cancelOnclickListener;
    }

    public void setSureOnclickListener(onSureOnclickListener sureOnclickListener) {
        this.sureOnclickListener = sureOnclickListener;
    }

    public interface onCancelOnclickListener {
        void onCancelClick();
    }

    public interface onSureOnclickListener {
        void onSureClick();
    }
    /**
     * A URL that does not start with "http", matched on the whole string by matches("http.*"),
     * gets the fixed base prefixed; "http" and "https" URLs are used unchanged.
     */
    public  void download(Context context, Versions mVersions) {
        try {
            String urls;
            if (!mVersions.getUrl().matches("http.*")){
                urls="https://updates.example"+ mVersions.getUrl();
            }else{
                urls=mVersions.getUrl();
            }
            LogUtils.d("urls="+urls);
            DownloadManager.Builder builder = new DownloadManager.Builder(mActivity);
            // The system notification is turned off, so the listener below is the only progress
            // shown, through the dialog's bar.
            manager = builder.apkUrl(urls)
                    .apkName(mVersions.getApkName())
                    .smallIcon(R.mipmap.ic_icon)
                    .showNewerToast(true)
                    .jumpInstallPage(true)
                    .showNotification(false)
                    .onDownloadListener(new OnDownloadListener() {
                        @Override
                        public void start() {
                        }

                        @Override
                        public void downloading(int max, int progress) {
                            // The maximum is set on every update, so the bar follows whatever
                            // total the library reports.
                            customProgressBar.setMax(max);
                            customProgressBar.setProgress(progress);
                        }

                        @Override
                        public void done(File apk) {
                            // Done and error both bring the update panel back, so the user can tap
                            // update again.
                            newUpdate.setVisibility(View.VISIBLE);
                            customProgressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void cancel() {
                        }

                        @Override
                        public void error(Throwable e) {
                            newUpdate.setVisibility(View.VISIBLE);
                            customProgressBar.setVisibility(View.GONE);
                        }
                    }).build();
            // Kept in a field once built; the download then reports back through the listener.
            manager.download();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty on purpose, so the back key is consumed and never dismisses the dialog.
     */
    @Override
    public void onBackPressed() {

    }


}
