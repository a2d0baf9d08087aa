// Stand-in for OnePush (com.peng.one.push.OnePush): only the members this app calls. The push
// service is a host: the stand-in records the registration state only.
package com.peng.one.push

import android.app.Application

object OnePush {

    fun interface OnOnePushRegisterListener {
        fun onRegisterPush(platformCode: Int, platformName: String?): Boolean
    }

    var application: Application? = null
        private set
    var registerListener: OnOnePushRegisterListener? = null
        private set
    var registered = false
        private set

    fun init(application: Application, listener: OnOnePushRegisterListener) {
        this.application = application
        registerListener = listener
    }

    fun register() {
        registered = true
    }

    fun unRegister() {
        registered = false
    }
}
