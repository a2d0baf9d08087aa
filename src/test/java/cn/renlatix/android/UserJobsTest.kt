/*
 * Holds UserAppTest, the shared helpers for these Robolectric tests, and UserJobsTest, which
 * drives the review detail, search, password, WeChat and Taobao sign-ins, the user center,
 * registration and the in-app web page against the stub server. Screens are built with open or
 * reached through scheme, which hands a link to SchemeActivity and returns the Intent it started.
 * WebView state is read through shown, which unwraps the SDK WebView to the platform WebView's
 * shadow. Server effects are checked by matching StubServer.requests entries written as method,
 * host, then path and query. Several tests first store a user with loginAs, and asynchronous
 * results are awaited with waitFor before the assertions.
 */
package cn.renlatix.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cn.renlatix.android.activity.BaseActivity
import cn.renlatix.android.activity.LoginActivity
import cn.renlatix.android.activity.MainActivity
import cn.renlatix.android.activity.RegisterActivity
import cn.renlatix.android.activity.ReviewDetailActivity
import cn.renlatix.android.activity.SchemeActivity
import cn.renlatix.android.activity.SearchActivity
import cn.renlatix.android.activity.WebViewActivity
import cn.renlatix.android.fragment.LoginFragment
import cn.renlatix.android.fragment.UserCenterFragment
import cn.renlatix.android.fragment.UserFragment
import cn.renlatix.android.util.LoginUtil
import cn.renlatix.android.util.TaoBaoUtil
import cn.renlatix.android.util.WXApiUtil
import cn.renlatix.android.wxapi.WXEntryActivity
import cn.renlatix.stubserver.StubServer
import com.alibaba.baichuan.trade.biz.login.AlibcLogin
import com.alibaba.baichuan.trade.biz.login.Session
import com.alibaba.fastjson.JSON
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.smtt.sdk.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URLDecoder
import java.util.Base64

/** Helpers of the user and routing tests. */
abstract class UserAppTest : AppTest() {
    /** Opens a deep link in SchemeActivity; the screen it starts. */
    fun scheme(uri: String): Intent? = shadowOf(Robolectric.buildActivity(SchemeActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse(uri))).create().get()).nextStartedActivity

    /**
     * Builds the Activity with the optional Intent and takes it through Robolectric's setup
     * (create, start, resume, visible) before returning it.
     */
    fun <T : Activity> open(c: Class<T>, i: Intent? = null): T = Robolectric.buildActivity(c, i).setup().get()

    /**
     * Casts to the SDK WebView and unwraps its inner android.webkit.WebView, so the Robolectric
     * shadow can report lastLoadedUrl and the JavaScript interfaces. A view of any other type
     * throws ClassCastException.
     */
    fun shown(w: View) = shadowOf((w as WebView).view as android.webkit.WebView)

    /**
     * Casts whatever fragment is in R.id.container to LoginFragment, so this fails if the screen
     * shows a different fragment there.
     */
    fun AppCompatActivity.loginFragment() = supportFragmentManager.findFragmentById(R.id.container) as LoginFragment

    /**
     * The fragment's view must already exist, or the !! throws. The two fields are filled before
     * the click, so submit reads the new values.
     */
    fun Fragment.signIn(name: String, pwd: String) {
        view!!.findViewById<EditText>(R.id.nameTV).setText(name)
        view!!.findViewById<EditText>(R.id.pwdTV).setText(pwd)
        view!!.findViewById<View>(R.id.submitbtn).performClick()
    }

    /**
     * Text of the most recent toast in the current test, or null if none was shown.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}

/** Jobs 11-19: review detail, search, the sign-ins, user center, register, in-app web page. */
class UserJobsTest : UserAppTest() {

    /**
     * Saves the user through LoginUtil.flushToken, then waits for its callback to set done, so
     * later steps see a signed-in user.
     */
    private fun loginAs(id: String) {
        var done = false
        LoginUtil.flushToken(id) { done = true }
        waitFor("user $id saved") { done }
    }

    /**
     * Opens MainActivity, selects the user-center tab and waits for a UserFragment to be attached.
     * single() fails if none or several are attached.
     */
    private fun userTab(): UserFragment {
        val main = open(MainActivity::class.java)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.user_center
        waitFor("user tab") { main.supportFragmentManager.fragments.any { it is UserFragment } }
        return main.supportFragmentManager.fragments.filterIsInstance<UserFragment>().single()
    }

    /**
     * The fragment in the UserFragment's child container, which the tests expect to be either
     * LoginFragment or UserCenterFragment.
     */
    private fun UserFragment.child() = childFragmentManager.findFragmentById(R.id.fragmentcontainer)

    /**
     * The wait below treats a non-null webView as a loaded review.
     */
    private fun openReview(intent: Intent): ReviewDetailActivity {
        val a = open(ReviewDetailActivity::class.java, intent)
        waitFor("review loaded") { a.webView != null }
        return a
    }

    /**
     * As user 1, opens review 101 from its deep link, expects the page to load with
     * bottomNav=false, then likes, collects and comments.
     */
    @Test
    fun reviewDetailLikeCollectAndComment() {
        loginAs("1")
        val review = openReview(scheme("renlatix://m.renlatix.cn/review/101")!!)
        assertEquals("101", review.review!!.id)
        assertEquals("http://m.renlatix.cn/review/101?bottomNav=false", shown(review.webView!!).lastLoadedUrl)
        waitFor("state looked up") { requested("GET api.renlatix.cn /collection/hascollction?type=review&object=101") }
        // the icons turn to their selected images once the server reports the new state
        val zan = review.findViewById<ImageView>(R.id.review_detail_zan_img)
        val collect = review.findViewById<ImageView>(R.id.review_detail_collection_img)
        // The drawables are compared by identity, so each wait ends only once the ImageView holds
        // a different Drawable object.
        val zanBefore = zan.drawable
        val collectBefore = collect.drawable
        review.findViewById<View>(R.id.review_detail_zan_btn).performClick()
        review.findViewById<View>(R.id.review_detail_collection_btn).performClick()
        waitFor("liked icon") { zan.drawable !== zanBefore }
        waitFor("collected icon") { collect.drawable !== collectBefore }
        // Collecting sends type=review with the review id as id.
        assertTrue(requested("GET api.renlatix.cn /collection/add?type=review&id=101"))

        // The comment button opens a popup window whose content view holds the text field and the
        // submit button.
        review.findViewById<View>(R.id.review_detail_fbpl_btn).performClick()
        val popup = review.commentPopupWindow!!.contentView
        popup.findViewById<EditText>(R.id.review_detail_popup_window_edittext).setText("抓地很好 ok")
        popup.findViewById<View>(R.id.review_detail_popup_window_submit).performClick()
        waitFor("comment stored") { toast() == "成功" }
        // Besides the success toast, the popup must have been dismissed.
        assertFalse(review.commentPopupWindow!!.isShowing)
        // the server got the URI-encoded JSON {"id", "content": Base64 of the text}
        val sent = StubServer.requests.single { it.startsWith("POST api.renlatix.cn /comment/review") }
        // The content field is URL-decoded twice, which shows the JSON arrives encoded twice over;
        // substringBefore("&") cuts off any parameter that follows.
        val json = JSON.parseObject(URLDecoder.decode(URLDecoder.decode(sent.substringAfter("content=").substringBefore("&"), "UTF-8"), "UTF-8"))
        assertEquals("101", json.getString("id"))
        // The comment text, space included, comes through as Base64 of its bytes.
        assertEquals("抓地很好 ok", String(Base64.getDecoder().decode(json.getString("content"))))
    }

    @Test
    fun reviewDetailOutlivesErrorStatuses() {
        loginAs("1")
        // the server forgets the token: both state checks answer 401
        StubServer.reset()
        val review = openReview(scheme("renlatix://m.renlatix.cn/review/101")!!)
        // Both state lookups must have been sent; their 401 answers leave the loaded review in
        // place.
        waitFor("state looked up") { requested("GET api.renlatix.cn /praise/haspraise") && requested("GET api.renlatix.cn /collection/hascollction") }
        // a review the server doesn't have: the page stays blank
        val missing = open(ReviewDetailActivity::class.java, Intent().putExtra(ReviewDetailActivity.REVIEW_ID_ATTR, "999"))
        waitFor("review asked") { requested("GET api.renlatix.cn /wordpress/post/999") }
        // There is no flag to wait on for review 999, so a fixed sleep and a looper idle give its
        // answer time to arrive and its callbacks time to run.
        Thread.sleep(300)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("101", review.review!!.id)
        // No post was found, so review stays null.
        assertNull(missing.review)
    }

    @Test
    fun searchShowsTagsAndLoadsResultPage() {
        val search = open(SearchActivity::class.java)
        val tags = search.findViewById<ViewGroup>(R.id.query_tab_flexbox)
        // The tags come from the stub server. The test waits for exactly 7 and checks the text of
        // the third one.
        waitFor("suggestion tags") { tags.childCount == 7 }
        assertEquals("KD 11", (tags.getChildAt(2) as TextView).text.toString())
        val input = search.findViewById<EditText>(R.id.query_input)
        input.setText("韦德 之道")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val result = search.findViewById<View>(R.id.search_result_webview)
        assertEquals(View.VISIBLE, result.visibility)
        // The query is URI-encoded (the space becomes %20), then Base64-encoded, and placed in the
        // result page path with searchBar=false.
        val q = Base64.getEncoder().encodeToString(Uri.encode("韦德 之道").toByteArray())
        assertEquals("http://m.renlatix.cn/search/result/$q?searchBar=false", shown(result).lastLoadedUrl)
    }

    @Test
    fun passwordLoginOnUserTab() {
        val user = userTab()
        // With no user stored, the tab shows LoginFragment; a good sign-in swaps it for
        // UserCenterFragment.
        waitFor("login view") { user.child() is LoginFragment }
        user.child()!!.signIn("xiaoming", "123456")
        waitFor("logged-in view") { user.child() is UserCenterFragment }
        assertEquals("xiaoming", LoginUtil.getCurrentUserInfo()!!.userName)
        assertTrue(requested("POST api.renlatix.cn /user/signin"))
        // the user is kept in the app's own files, not on shared storage
        assertFalse(File(Environment.getExternalStorageDirectory(), "cn.renlatix.android/userinfo").exists())
    }

    @Test
    fun mustLoginRunsTheActionAfterLogin() {
        val review = openReview(Intent().putExtra(ReviewDetailActivity.REVIEW_ID_ATTR, "102"))
        review.findViewById<View>(R.id.review_detail_zan_btn).performClick()
        val forResult = shadowOf(review).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, forResult.intent.component!!.className)
        assertFalse(requested("GET api.renlatix.cn /praise/review"))

        // The login screen is opened with the Intent the review screen sent, and it is expected to
        // finish with RESULT_LOGIN_OK.
        val login = open(LoginActivity::class.java, forResult.intent)
        login.loginFragment().signIn("lili", "abc123")
        waitFor("login screen closed") { login.isFinishing }
        assertEquals(BaseActivity.RESULT_LOGIN_OK, shadowOf(login).resultCode)
        // Robolectric does not pass the result between activities by itself, so it is delivered to
        // the review screen by hand.
        shadowOf(review).receiveResult(forResult.intent, shadowOf(login).resultCode, null)
        // Matching up to token= accepts any token value in the praise request for review 102.
        waitFor("stored action ran") { requested("GET api.renlatix.cn /praise/review?id=102&token=") }
    }

    @Test
    fun wechatLogin() {
        WXApiUtil.init(RuntimeEnvironment.getApplication())
        val login = open(LoginActivity::class.java)
        // The WeChat button starts a link. Routing that link through SchemeActivity must start no
        // screen of ours.
        login.loginFragment().view!!.findViewById<View>(R.id.wxloginbtn).performClick()
        // SchemeActivity asks the WeChat app to sign in; the app answers through WXEntryActivity
        assertNull(scheme(shadowOf(login).nextStartedActivity.dataString))
        // WXEntryActivity is opened directly and given an auth response, standing in for the
        // WeChat app. The code wxcode1 must lead to a user info lookup by union id uWX1 and to
        // user lili being stored.
        val entry = open(WXEntryActivity::class.java)
        entry.onResp(SendAuth.Resp().apply { code = "wxcode1" })
        waitFor("login screen closed") { login.isFinishing }
        assertEquals(BaseActivity.RESULT_LOGIN_OK, shadowOf(login).resultCode)
        assertEquals("lili", LoginUtil.getCurrentUserInfo()!!.userName)
        assertTrue(requested("GET api.renlatix.cn /user/info?wxunionid=uWX1"))

        // a code WeChat doesn't know: no union id, the server refuses the lookup, the sign-in fails
        var failed = false
        // The callback registered here receives the failure, and the entry screen must finish as
        // well.
        WXEntryActivity.setWxLoginCallback(object : WXEntryActivity.WXLoginCallback {
            override fun success() {}
            override fun error() { failed = true }
        })
        val bad = open(WXEntryActivity::class.java)
        bad.onResp(SendAuth.Resp().apply { code = "nosuchcode" })
        waitFor("sign-in failed") { failed && bad.isFinishing }
    }

    @Test
    fun taobaoLogin() {
        var error: String? = null
        // With no AlibcLogin session, the error comes back synchronously with the message "no
        // session", and no user is stored.
        TaoBaoUtil.login(RuntimeEnvironment.getApplication(), object : TaoBaoUtil.CallBack {
            override fun onLoginSuccess() {}
            override fun onLoginError(code: Int, msg: String?) { error = msg }
        })
        assertEquals("no session", error)
        assertNull(LoginUtil.getCurrentUserInfo())

        // Once a session is set, the login button completes: the stored user takes the session's
        // nickname and has accountType taobao.
        AlibcLogin.getInstance().session = Session("tb-open-1", "淘宝用户", "http://m.renlatix.cn/images/user/9.png")
        val login = open(LoginActivity::class.java)
        login.loginFragment().view!!.findViewById<View>(R.id.tbloginbtn).performClick()
        waitFor("login screen closed") { login.isFinishing }
        val user = LoginUtil.getCurrentUserInfo()!!
        assertEquals("淘宝用户", user.userName)
        assertEquals("taobao", user.accountType)

        // the server can't be reached: the error callback, not silence
        AlibcLogin.getInstance().session = Session("tb-open-1", "淘宝用户", "http://m.renlatix.cn/images/user/9.png")
        // The property http.proxyPort is set to 1 before the second login, and the wait below
        // requires onLoginError to be called.
        System.setProperty("http.proxyPort", "1")
        error = null
        TaoBaoUtil.login(RuntimeEnvironment.getApplication(), object : TaoBaoUtil.CallBack {
            override fun onLoginSuccess() {}
            // The string template turns a null message into the text null, so the wait ends on any
            // error call.
            override fun onLoginError(code: Int, msg: String?) { error = "$msg" }
        })
        waitFor("error callback") { error != null }
    }

    @Test
    fun userCenterShowsCountsAndLogsOut() {
        // User 2 is expected to be shown as lili.
        loginAs("2")
        val user = userTab()
        waitFor("user center") { user.child() is UserCenterFragment }
        val center = user.child()!!.view!!
        assertEquals("lili", center.findViewById<TextView>(R.id.name).text.toString())
        val mine = center.findViewById<TextView>(R.id.myreplycount)
        val forMe = center.findViewById<TextView>(R.id.replyforme)
        // Both counts arrive after the view is shown, so the test waits for them.
        waitFor("reply counts") { mine.text == "2" && forMe.text == "1" }
        // Logging out clears the stored user, and the tab falls back to the login view.
        center.findViewById<View>(R.id.gologoutbtn).performClick()
        waitFor("login view") { user.child() is LoginFragment }
        assertNull(LoginUtil.getCurrentUserInfo())
    }

    @Test
    fun registerClosesOnSuccess() {
        // The register link routes to RegisterActivity, whose WebView loads the register page.
        val register = open(RegisterActivity::class.java, scheme("renlatix://register"))
        val page = shown(register.findViewById(R.id.register_webview))
        assertEquals("http://m.renlatix.cn/register", page.lastLoadedUrl)
        // The JavaScript bridge is looked up by its name renlatix and called by reflection, as the
        // page's script would call registerSuccess.
        val api = page.getJavascriptInterface("renlatix")
        api.javaClass.getMethod("registerSuccess").invoke(api)
        assertEquals("注册成功", toast())
        // The toast and the finish happen synchronously, without any wait.
        assertTrue(register.isFinishing)
    }

    @Test
    fun webPageAndItsLoginBridge() {
        val url = "http://m.renlatix.cn/user/fpwd/1"
        // The web link carries the page address Base64-encoded in its path, and WebViewActivity
        // loads the decoded address.
        val intent = scheme("renlatix://web/" + Base64.getEncoder().encodeToString(url.toByteArray()))!!
        val page = open(WebViewActivity::class.java, intent)
        val web = shown(page.findViewById(R.id.webview))
        assertEquals(url, web.lastLoadedUrl)
        val api = web.getJavascriptInterface("renlatix")
        // Calling login through the bridge with "1" must store user xiaoming and close the page.
        api.javaClass.getMethod("login", String::class.java).invoke(api, "1")
        waitFor("page closed after login") { page.isFinishing }
        assertEquals("xiaoming", LoginUtil.getCurrentUserInfo()!!.userName)

        val page2 = open(WebViewActivity::class.java, intent)
        val api2 = shown(page2.findViewById(R.id.webview)).getJavascriptInterface("renlatix")
        // Calling fplogout on a second page clears the user and finishes that page at once.
        api2.javaClass.getMethod("fplogout").invoke(api2)
        assertNull(LoginUtil.getCurrentUserInfo())
        assertTrue(page2.isFinishing)
    }
}
