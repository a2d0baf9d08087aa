/*
 * Decodes the Base64 extra into the page address and loads it in a WebView. The toolbar's up arrow
 * closes the screen, and so does a login or logout reported by the page.
 */
package cn.renlatix.android.activity

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.util.Base64
import cn.renlatix.android.R
import cn.renlatix.android.util.EventUtil
import cn.renlatix.android.util.LoginUtil
import cn.renlatix.android.util.WebViewJsApi
import cn.renlatix.android.util.WebViewUtil

/**
 * Shows the page whose address SchemeActivity.goWebView hands over, Base64-encoded, in the extra "url".
 */
class WebViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Non-null only because setSupportActionBar ran on the line above.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        EventUtil.toolBarNavigationOnClick(findViewById(R.id.toolbar)) {
            finish()
        }
        // The extra has to be present and valid Base64; the decoded bytes become the address that
        // is loaded.
        val url = String(Base64.decode(intent.getStringExtra("url"), Base64.DEFAULT))
        // The page's login and logout tell the app and close the page
        WebViewUtil.getDefaultWebView(window.decorView, this, R.id.webview, url, false, callBack = object : WebViewJsApi.CallBack() {
            override fun loginSuccessCallBack() {
                // The app's login state is set before the screen closes, so whatever shows after
                // it already sees the user.
                LoginUtil.login()
                finish()
            }

            override fun logoutCallBack(context: Context?) {
                finish()
            }
        })
    }
}
