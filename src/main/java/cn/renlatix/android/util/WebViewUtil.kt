package cn.renlatix.android.util

import android.view.View
import cn.renlatix.android.activity.BaseActivity
import cn.renlatix.android.activity.SchemeActivity
import com.tencent.smtt.sdk.WebView

class WebViewUtil {

    companion object {
        // The name the pages call the app's WebViewJsApi by
        const val JS_API_NAME = "renlatix"

        fun getDefaultWebView(view: View, activity: BaseActivity, id: Int, url: String, jsApi: WebViewJsApi, openWebPause: Boolean,
                              webChromeClient: WebChromeClient, callBack: WebViewJsApi.CallBack = DefaultWebViewCallBack()): WebView {
            return getDefaultWebView(view, activity, id, url, openWebPause, webChromeClient, jsApi, callBack)
        }

        /**
         * Sets up the WebView found by id in view: JavaScript on, jsInterface added under JS_API_NAME,
         * the clients set; then loads url.
         */
        fun getDefaultWebView(view: View, activity: BaseActivity, id: Int, url: String, irfreshable: Boolean,
                              webChromeClient: WebChromeClient = WebChromeClient(DefaultWebViewIntListener),
                              jsInterface: WebViewJsApi = WebViewJsApi(),
                              callBack: WebViewJsApi.CallBack = DefaultWebViewCallBack()): WebView {
            val webView = view.findViewById<WebView>(id)
            val webViewClient = WebViewClient(webView, url)
            webView.settings.javaScriptEnabled = true
            webView.addJavascriptInterface(jsInterface.Instance(webView, activity, callBack, activity, webViewClient), JS_API_NAME)
            webView.setWebViewClient(webViewClient)
            webView.setWebChromeClient(webChromeClient)
            // SearchActivity pauses the timers when it drops a result page
            webView.resumeTimers()
            webView.loadUrl(url)
            return webView
        }
    }

    class WebViewClient(private val webView: WebView, private val url: String) : com.tencent.smtt.sdk.WebViewClient() {
        // renlatix:// links (such as the login buttons of initAppLoginBtn) open their screen
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (!url!!.startsWith(SchemeActivity.SCHEME_ATTR)) return false
            view!!.context.startActivity(ViewUtil.getNextIntent(url))
            return true
        }

        fun loadErrorReload() {
            webView.post { webView.loadUrl(url) }
        }
    }
}
