/*
 * An Int listener that does nothing; it is the default for WebChromeClient in getDefaultWebView.
 */
package cn.renlatix.android.util

object DefaultWebViewIntListener : (Int) -> Unit {
  override fun invoke(it: Int) {

  }
}
