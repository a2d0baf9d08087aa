// Stand-in for OnePush (com.peng.one.push.receiver.BaseOnePushReceiver): turns the broadcasts it
// receives into the three calls the app's receiver overrides. The msg / command travel as the
// Serializable extras "msg" / "command".
package com.peng.one.push.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.peng.one.push.entity.OnePushCommand
import com.peng.one.push.entity.OnePushMsg

abstract class BaseOnePushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_RECEIVE_NOTIFICATION_CLICK -> onReceiveNotificationClick(context, intent.getSerializableExtra("msg") as OnePushMsg?)
            ACTION_RECEIVE_MESSAGE -> onReceiveMessage(context, intent.getSerializableExtra("msg") as OnePushMsg?)
            ACTION_RECEIVE_COMMAND_RESULT -> onCommandResult(context, intent.getSerializableExtra("command") as OnePushCommand?)
        }
    }

    abstract fun onReceiveNotificationClick(context: Context?, msg: OnePushMsg?)

    abstract fun onReceiveMessage(context: Context?, msg: OnePushMsg?)

    abstract fun onCommandResult(context: Context?, command: OnePushCommand?)

    companion object {
        const val ACTION_RECEIVE_NOTIFICATION_CLICK = "com.peng.one.push.ACTION_RECEIVE_NOTIFICATION_CLICK"
        const val ACTION_RECEIVE_MESSAGE = "com.peng.one.push.ACTION_RECEIVE_MESSAGE"
        const val ACTION_RECEIVE_COMMAND_RESULT = "com.peng.one.push.ACTION_RECEIVE_COMMAND_RESULT"
    }
}
