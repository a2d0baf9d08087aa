/*
 * Handles push callbacks from the OnePush library. Plain messages and command results are only
 * logged, while a notification tap builds a list of intents and starts them together. When
 * RxActivityTool reports no activity stack, the launch screen is put first so the target screen
 * opens on top of it. The notification's "type" key picks a Type entry, and its "data" key becomes
 * either a review deep link or a screen built by ViewUtil. Any failure on this path is caught and
 * logged instead of thrown.
 */
package cn.renlatix.android.receiver

import android.content.Context
import android.content.Intent
import android.util.Log

import cn.renlatix.android.activity.FullscreenLaunchActivity
import cn.renlatix.android.util.ViewUtil

import com.peng.one.push.entity.OnePushCommand
import com.peng.one.push.entity.OnePushMsg
import com.peng.one.push.receiver.BaseOnePushReceiver
import com.vondear.rxtools.RxActivityTool

class OnePushReceiver : BaseOnePushReceiver() {

    override fun onReceiveMessage(context: Context?, msg: OnePushMsg?) {
        Log.e(OnePushReceiver::class.java.simpleName, "onReceiveMessage")
    }

    override fun onCommandResult(context: Context?, command: OnePushCommand?) {
        Log.e(OnePushReceiver::class.java.simpleName, "onCommandResult")
    }

    /**
     * Entry names must match the payload's "type" value exactly, case included, because valueOf
     * looks them up by name.
     */
    enum class Type {
        review,
        webview
    }

    override fun onReceiveNotificationClick(context: Context?, msg: OnePushMsg?) {
        Log.e(OnePushReceiver::class.java.simpleName, "onReceiveNotificationClick")

        try {
            var intents = ArrayList<Intent?>()

            if (RxActivityTool.getActivityStack() == null) {
                Log.e(OnePushReceiver::class.java.simpleName, "程序没有运行,启动LaunchActivity...")
                var launchIntent = Intent()
                launchIntent.setClass(context, FullscreenLaunchActivity::class.java)
                intents.add(launchIntent)
            }


            // A missing type key becomes the text "null" through the string template, so valueOf
            // throws, the catch block logs it and no activity starts.
            when (Type.valueOf("${msg!!.keyValue["type"]}")) {

                // The data value is appended to the review deep-link prefix, so data 42 yields a
                // link ending in /review/42.
                Type.review -> intents.add(ViewUtil.getNextIntent("renlatix://m.renlatix.cn/review/" + msg!!.keyValue["data"]))

                Type.webview -> {
                    val next = ViewUtil.getNextIntent(msg!!.keyValue["data"])
                    // Falls back to the web view screen when ViewUtil yields no intent for the
                    // data value.
                    if(next==null){
                        intents.add(ViewUtil.getWebViewActivityIntent( msg!!.keyValue["data"]))
                    }else{
                        intents.add(next)
                    }

                }
            }

            // Only the first intent gets the new-task flag, which startActivities needs on the
            // root intent when called from a non-activity context; the other intents stack above
            // it.
            intents[0]!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            context!!.startActivities(intents.toTypedArray())

        } catch (e: Exception) {
            Log.e(this::class.java.simpleName, "OnePushReceiver.onReceiveNotificationClick", e)
        }

    }
}
