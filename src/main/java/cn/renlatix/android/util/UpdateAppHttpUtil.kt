/*
 * Implements update_app's HttpManager by handing GET, POST and file downloads to OkHttpUtils. Each
 * OkHttpUtils callback is forwarded to the matching HttpManager callback. Get and post deliver the
 * raw response string, downloads deliver the saved File, and every error is reduced to the
 * exception's localized message. UpdateAppUtils gives an instance to UpdateAppManager.Builder,
 * which then drives these methods.
 */
package cn.renlatix.android.util

import com.vector.update_app.HttpManager
import com.vector.update_app.HttpManager.Callback
import com.vector.update_app.HttpManager.FileCallback
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.FileCallBack
import com.zhy.http.okhttp.callback.StringCallback
import java.io.File
import okhttp3.Call
import okhttp3.Request

class UpdateAppHttpUtil : HttpManager {
  override fun asyncGet(url: String, params: MutableMap<String, String>, callBack: Callback) {
    OkHttpUtils.get().url(url).params(params).build().execute(object : StringCallback() {
      override fun onResponse(response: String?, id: Int) {
        callBack.onResponse(response)
      }

      override fun onError(call: Call?, e: Exception?, id: Int) {
        // Assumes OkHttpUtils always supplies the exception. The localized message it forwards may
        // itself be null.
        callBack.onError(e!!.localizedMessage)
      }

    })
  }

  override fun asyncPost(url: String, params: MutableMap<String, String>, callBack: Callback) {
    OkHttpUtils.post().url(url).params(params).build().execute(object : StringCallback() {
      override fun onResponse(response: String?, id: Int) {
        callBack.onResponse(response)
      }

      override fun onError(call: Call?, e: Exception?, id: Int) {
        callBack.onError(e!!.localizedMessage)
      }

    })
  }

  override fun download(url: String, path: String, fileName: String, callback: FileCallback) {
    // FileCallBack saves the body as fileName inside path. Each hook calls super first, so the
    // library's own handling runs before the update_app callback.
    OkHttpUtils.get().url(url).build().execute(object : FileCallBack(path, fileName) {
      override fun onBefore(request: Request?, id: Int) {
        super.onBefore(request, id)
        callback.onBefore()
      }

      override fun inProgress(progress: Float, total: Long, id: Int) {
        super.inProgress(progress, total, id)
        // Progress and total byte count pass through unchanged.
        callback.onProgress(progress, total)
      }

      override fun onError(call: Call?, e: Exception?, id: Int) {
        callback.onError(e!!.localizedMessage)
      }

      override fun onResponse(response: File?, id: Int) {
        callback.onResponse(response)
      }
    })
  }
}
