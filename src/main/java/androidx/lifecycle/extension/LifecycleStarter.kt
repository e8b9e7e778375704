package androidx.lifecycle.extension

import android.content.Intent

import androidx.lifecycle.LifecycleOwner

/**
 * 一个可以启动Activity的具有声明周期的接口
 */
interface LifecycleStarter : LifecycleOwner {


    /**
     * 启动指定的Activity
     * @param intent 要跳转的指定页面
     */
    fun startActivity(intent: Intent)

    /**
     * 启动指定的Activity获取返回值
     * @param intent 跳转的页面
     * @param requestCode 跳转码
     */
    fun startActivityForResult(
            intent: Intent, requestCode: Int
    )
}
