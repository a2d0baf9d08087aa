/*
 * Checks for an app update by fetching a version JSON and comparing its new_version field with the
 * installed versionName. Any difference, not only a higher version, hands off to UpdateAppManager.
 * UpdateAppManager requests the same URL again through UpdateAppHttpUtil, only on Wi-Fi, and
 * decides on its own whether hasNewApp fires. If it does, an UpdateDialogFragment is shown, and
 * errors from the first fetch are dropped.
 */
package cn.renlatix.android.util

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import cn.renlatix.android.R
import cn.renlatix.android.fragment.UpdateDialogFragment
import com.alibaba.fastjson.JSON
import com.vector.update_app.UpdateAppBean
import com.vector.update_app.UpdateAppManager
import com.vector.update_app.UpdateCallback
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import okhttp3.Call

class UpdateAppUtils {

  companion object {
    public val versionUrl = Const.M_HOST + "/android_version.json"

    fun  check(activity: Activity) {
      val appVersion = activity.applicationContext.packageManager.getPackageInfo(activity.packageName, 0).versionName
      OkHttpUtils.get().url(versionUrl).build().execute(object : StringCallback() {
        override fun onError(call: Call?, e: Exception?, id: Int) {

        }

        override fun onResponse(response: String?, id: Int) {
          val versionData = JSON.parseObject(response, Map::class.java)
          // The string template turns a missing key into "null", which still differs from the
          // versionName and proceeds. The comparison is textual, so "1.10" versus "1.9" just
          // counts as different.
          val newVersion = "${versionData["new_version"]}"
          if (newVersion != appVersion) {
            UpdateAppManager
                    .Builder()
                    .setActivity(activity)
                    .setUpdateUrl(versionUrl)
                    .setHttpManager(UpdateAppHttpUtil())
                    .setOnlyWifi()
                    .build()
                    .checkNewApp(object : UpdateCallback() {
                      override fun hasNewApp(updateApp: UpdateAppBean?, updateAppManager: UpdateAppManager?) {
                        val bundle = Bundle()
                        // fillUpdateAppData runs before the dialog is built. The bundle then
                        // carries the UpdateAppBean plus a theme colour and header image resource.
                        updateAppManager!!.fillUpdateAppData()

                        bundle.putSerializable(UpdateDialogFragment.INTENT_KEY, updateApp)
                        bundle.putInt(UpdateDialogFragment.THEME_KEY, R.color.primary)
                        bundle.putInt(UpdateDialogFragment.TOP_IMAGE_KEY, R.mipmap.update_app_top_pic)
                        val dialog = UpdateDialogFragment.newInstance(bundle)
                        // The passed activity must be a FragmentActivity, or this cast throws
                        // ClassCastException.
                        val ft = (activity as FragmentActivity).supportFragmentManager
                        dialog.show(ft, "dialog")
                      }
                    })
          }
        }
      })
    }
  }
}
