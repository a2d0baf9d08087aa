/*
 * Opens the site's registration page in a web view with a JavaScript bridge; when the page calls
 * registerSuccess, the activity shows a toast and closes. A progress callback injects a script
 * that hides the page's ".quick" elements. Analytics page tracking runs from onResume to onPause.
 */
package cn.renlatix.android.activity

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.webkit.JavascriptInterface
import cn.renlatix.android.R
import cn.renlatix.android.util.Const
import cn.renlatix.android.util.EventUtil
import cn.renlatix.android.util.ToastUtil
import cn.renlatix.android.util.WebChromeClient
import cn.renlatix.android.util.WebViewJsApi
import cn.renlatix.android.util.WebViewUtil
import com.tencent.smtt.sdk.WebView
import com.umeng.analytics.MobclickAgent

class RegisterActivity : BaseActivity() {
    /**
     * The progress callback dereferences this field, so the assignment below must finish before
     * the first progress report arrives.
     */
    private var registerWebView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        setSupportActionBar(findViewById<Toolbar>(R.id.default_toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        EventUtil.toolBarNavigationOnClick(findViewById<Toolbar>(R.id.default_toolbar)) {
            finish()
        }
        registerWebView = WebViewUtil.getDefaultWebView(window.decorView, this, R.id.register_webview,
                Const.M_HOST + "/register", object : WebViewJsApi() {
            // Exposed to page JavaScript through the bridge object; the page calls it to report
            // success, which closes this screen.
            @JavascriptInterface
            fun registerSuccess() {
                ToastUtil.SHORT(this@RegisterActivity, "注册成功")
                finish()
            }
        }, true, WebChromeClient { newProgress: Int ->
            // Hide the page's ".quick" elements once loading is past halfway
            if (newProgress > 50) {
                // Uses $ from the page's own scripts, and runs again on every progress report
                // above 50 rather than once.
                registerWebView!!.loadUrl("javascript:\$('.quick').css(\"visibility\",\"hidden\");")
            }
        })
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("注册")
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("注册")
        MobclickAgent.onPause(this)
    }
}
