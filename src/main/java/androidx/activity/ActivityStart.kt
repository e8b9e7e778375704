/*
 * Starts an activity for a result through an invisible Fragment added to the given activity, so
 * the result comes back to a lambda instead of the activity's own onActivityResult. The companion
 * adds the fragment, then sets a start task that runs once onAttach fires; onActivityResult
 * removes the fragment and passes on a matching result.
 */
package androidx.activity

import android.content.Context
import android.content.Intent

import androidx.activity.result.ActivityResult
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

class ActivityStart : Fragment() {

    companion object {

        /**
         * 给Activity设置回调任务
         * @param context Activity
         * @param intent 要跳转页面的Intent
         * @param requestCode 请求码
         * @param result 结果的回调
         */
        fun startActivityForResult(
                context: FragmentActivity,
                intent: Intent,
                requestCode: Int,
                result: (ActivityResult) -> Unit
        ) {
            // Setting the task after the commit call still works because commitAllowingStateLoss
            // only schedules the transaction, so onAttach runs later.
            val fragment = ActivityStart()

            //添加Fragment
            context.supportFragmentManager
                    .beginTransaction()
                    .add(fragment, "ResultReceiveFragment_$requestCode")
                    .commitAllowingStateLoss()

            //设置任务
            fragment.start = {
                fragment.startActivityForResult(intent, requestCode)
                fragment.requestCode = requestCode
                fragment.result = result
            }
        }
    }

    //当Fragment依附于Activity出现之后要执行的任务
    var start: (() -> Unit)? = null

    //接收Activity回调的code
    var requestCode: Int? = null
    //接收Activity回调的结果
    var result: ((ActivityResult) -> Unit)? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        //Activity和Fragment所绑定之后，执行布置的startActivityForResult启动任务
        start?.invoke()
        // Cleared so that attaching again does not launch the activity a second time.
        start = null
    }

    /**
     * The fragment is removed for any result, but the callback runs only when the code equals the
     * stored one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //移除Fragment
        fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        //讲结果进行回调
        if (this.requestCode != null && requestCode == this.requestCode) result?.invoke(ActivityResult(resultCode, data))
    }

}
