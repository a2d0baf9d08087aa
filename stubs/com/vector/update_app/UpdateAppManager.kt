// Stand-in for update-app (com.vector.update_app.UpdateAppManager, UpdateCallback): only the
// members this app calls.
package com.vector.update_app

import android.app.Activity
import com.alibaba.fastjson.JSON

open class UpdateCallback {
    open fun hasNewApp(updateApp: UpdateAppBean?, updateAppManager: UpdateAppManager?) {}

    open fun noNewApp(error: String?) {}
}

class UpdateAppManager private constructor(
        private val activity: Activity,
        private val updateUrl: String,
        private val httpManager: HttpManager
) {
    private var updateApp: UpdateAppBean? = null

    /** Asks updateUrl through the HttpManager; hasNewApp when its JSON says update "Yes". */
    fun checkNewApp(callback: UpdateCallback) {
        httpManager.asyncGet(updateUrl, HashMap(), object : HttpManager.Callback {
            override fun onResponse(result: String?) {
                val bean = JSON.parseObject(result, UpdateAppBean::class.java)
                updateApp = bean
                if ("Yes" == bean.update) callback.hasNewApp(bean, this@UpdateAppManager) else callback.noNewApp(null)
            }

            override fun onError(error: String?) {
                callback.noNewApp(error)
            }
        })
    }

    /** Hands the bean given to hasNewApp what the update dialog needs to download. */
    fun fillUpdateAppData(): UpdateAppBean? {
        updateApp?.httpManager = httpManager
        updateApp?.targetPath = (activity.externalCacheDir ?: activity.cacheDir).absolutePath
        return updateApp
    }

    class Builder {
        private var activity: Activity? = null
        private var updateUrl: String? = null
        private var httpManager: HttpManager? = null
        // recorded only: the stand-in checks on any network
        var onlyWifi = false
            private set

        fun setActivity(activity: Activity) = apply { this.activity = activity }

        fun setUpdateUrl(updateUrl: String) = apply { this.updateUrl = updateUrl }

        fun setHttpManager(httpManager: HttpManager) = apply { this.httpManager = httpManager }

        fun setOnlyWifi() = apply { onlyWifi = true }

        fun build() = UpdateAppManager(activity!!, updateUrl!!, httpManager!!)
    }
}
