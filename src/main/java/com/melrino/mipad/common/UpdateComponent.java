/*
 * Decides from a Versions record whether to offer an app update and, if so, starts an APK download
 * through the appupdate DownloadManager. A minimum code or an offered code above the constant 434
 * starts the download, and only the minimum code makes it forced.
 */
package com.melrino.mipad.common;

import android.app.Activity;
import android.util.Log;

import com.azhon.appupdate.listener.OnDownloadListener;
import com.azhon.appupdate.manager.DownloadManager;
import com.melrino.mipad.R;
import com.melrino.mipad.data.entity.Versions;

import java.io.File;

public class UpdateComponent {
    private static final String TAG = "UpdateComponent";

    public static void download(final Activity activity,Versions versions) {
        try {
            String url = versions.getUrl();
            // matches needs the whole string to fit, so any address starting with http is used as
            // given and anything else gets the fixed base prefixed.
            if(!url.matches("http.*")){
                url = "https://update.example"+versions.getUrl();
            }
            // For example, minCode 430 and code 440 give atForce false and upgrade true, so a
            // download starts that the user may decline.
            boolean atForce = 434 < versions.getMinCode();//低于最小版本号必须强制更新
            boolean upgrade = 434 < versions.getCode();//高于当前版本号应该进行提示升级
            if (upgrade || atForce) {
                DownloadManager manager = new DownloadManager
                        .Builder(activity)
                        .apkUrl(url)
                        .apkName(versions.getApkName())
                        .smallIcon(R.mipmap.ic_launcher)
                        .apkVersionName(versions.getVersionText())//版本号
                        .apkSize(versions.getApkSize() / 1024L / 1024L + "MB")//新包的大小
                        .apkDescription(versions.getDescriptions()+"")//更新内容
                        .showNewerToast(true)
                        .jumpInstallPage(true)//安装页
                        .showNotification(true)//通知
                        .showBgdToast(false)
                        .forcedUpgrade(atForce)//强制升级
                        .onDownloadListener(new OnDownloadListener() {
                            @Override
                            public void start() {
                                Log.d(TAG,"download start");
                            }

                            @Override
                            public void downloading(int i, int i1) {
                                Log.d(TAG,"downloading "+i+" "+i1);
                            }

                            @Override
                            public void done(File file) {
                                Log.d(TAG,"done ");
                            }

                            @Override
                            public void cancel() {
                            }

                            @Override
                            public void error(Throwable throwable) {
                            }
                        })
                        .build();
                manager.download();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
