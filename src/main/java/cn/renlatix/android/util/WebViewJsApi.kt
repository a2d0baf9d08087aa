/*
 * Exposes native actions to page JavaScript through @JavascriptInterface methods: finishing after
 * a password change, opening search, building the third-party login list, flushing a login token,
 * Taobao login, logout and reload after a load error. Instance must run first, because every
 * bridge method dereferences the fields it sets with !!. Results return to the page through
 * injected javascript: URLs or through the CallBack hooks, whose defaults do nothing.
 */
package cn.renlatix.android.util

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import cn.renlatix.android.activity.BaseActivity
import cn.renlatix.android.activity.SearchActivity
import com.google.gson.GsonBuilder
import com.tencent.smtt.sdk.WebView

open class WebViewJsApi {

  private var callBack: CallBack? = null
  private var context: Context? = null
  private var webView: WebView? = null
  private var activity: BaseActivity? = null
  private var webViewClient: WebViewUtil.WebViewClient? = null

  /**
   * Returns this so creation and wiring can be chained; activity may be null only if
   * findPWDSuccess is never called.
   */
  public fun Instance(_webView: WebView, _context: Context, _callBack: CallBack, _activity: BaseActivity?, _webViewClient: WebViewUtil.WebViewClient): WebViewJsApi {
    this.context = _context
    this.callBack = _callBack
    this.webView = _webView
    this.activity = _activity
    this.webViewClient = _webViewClient
    return this
  }

  @JavascriptInterface
  public fun findPWDSuccess() {
    LoginUtil.logout()
    ToastUtil.SHORT(context, "修改密码成功")
    activity!!.finish()
  }

  @JavascriptInterface
  public fun showSearchView() {
    val intent = Intent()
    intent.setClass(context, SearchActivity::class.java)
    context!!.startActivity(intent)
  }

  @JavascriptInterface
  public fun initAppLoginBtn(callback: String?) {
    // Remove the remember-user checkbox from the login page
    webView!!.post(object : Runnable {
      override fun run() {
        webView!!.loadUrl("javascript:\$('#ck_rmbUser').remove();\$('#ljksodifjwouie').text('    ');")
      }
    })
    val appList = ArrayList<HashMap<String, String>>()
    // The WeChat entry is listed only when TAPPUtil.installWxApp() returns true; the Taobao entry
    // is always added.
    if (TAPPUtil.installWxApp()) run {
      val map = HashMap<String, String>()
      map.put("name", "微信")
      map.put("icon", "http://img.vendor.example/base/weixin_login.png")
      map.put("src", "renlatix://weixinlogin")
      appList.add(map)
    }
    run {
      val map = HashMap<String, String>()
      map.put("name", "淘宝")
      map.put("icon", "http://img.vendor.example/base/taobao_login.png")
      map.put("src", "javascript:" + WebViewUtil.JS_API_NAME + ".TaoBaoLogin()")
      appList.add(map)
    }
    // Hand the list of third-party login options to the page's callback
    webView!!.post(object : Runnable {
      override fun run() {
        val gson = GsonBuilder().create()
        webView!!.loadUrl("javascript:" + callback + "(" + gson.toJson(appList) + ")")
      }
    })
  }

  @JavascriptInterface
  public fun login(userId: String?) {
    // loginSuccessCallBack runs only inside the lambda passed to flushToken, not directly from
    // this method.
    LoginUtil.flushToken(userId, {
      callBack!!.loginSuccessCallBack()
    })
  }

  @JavascriptInterface
  public fun TaoBaoLogin() {
    TaoBaoUtil.login(context, object : TaoBaoUtil.CallBack {
      override fun onLoginSuccess() {
        callBack!!.loginSuccessCallBack()
      }

      override fun onLoginError(code: Int, msg: String?) {
      }
    })
  }

  @JavascriptInterface
  public fun fplogout() {
    LoginUtil.logout()
    callBack!!.logoutCallBack(context)
  }

  @JavascriptInterface
  public fun loadErrorReload() {
    webViewClient!!.loadErrorReload()
  }

  /**
   * Hooks through which page-driven login and logout events report back; override only the needed
   * ones, since the defaults are empty.
   */
  abstract class CallBack {

    open fun loginSuccessCallBack() {

    }

    open fun logoutCallBack(context: Context?) {

    }
  }
}
