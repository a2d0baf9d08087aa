/*
 * Chrome client for the SDK WebView that shows page alerts as toasts and confirms as native
 * dialogs settled by the user's choice. It also forwards loading progress to the constructor
 * lambda.
 */
package cn.renlatix.android.util

import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.sdk.WebView

open class WebChromeClient(private val progressChanged: (progress: Int) -> Unit) : com.tencent.smtt.sdk.WebChromeClient() {
  override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
    ToastUtil.SHORT(view!!.context, message)
    result!!.confirm()
    // Returning true marks the alert as handled, so no default dialog appears.
    return true
  }

  override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
    DialogUtil.defaultConfirm(view!!.context, message as String, { _, _ ->
      result!!.confirm()
    }, { _, _ ->
      result!!.cancel()
    })
    return true
  }

  override fun onProgressChanged(view: WebView?, newProgress: Int) {
    this.progressChanged(newProgress)
  }
}
