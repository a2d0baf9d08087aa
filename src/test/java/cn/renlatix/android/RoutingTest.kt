/*
 * Checks how deep links and web addresses are routed to the app's screens, plus three input rules:
 * sign-in errors, blank search and encoding Chinese characters in image addresses. Most checks go
 * through scheme from UserAppTest, which opens SchemeActivity with an ACTION_VIEW Intent and
 * returns the Activity Intent it started, or null when it started none. Other checks call
 * ViewUtil.getNextIntent or UrlUtil.formatChinese directly and compare strings. When a link goes
 * to a taobao item, no Activity starts, so the item id is read back from AlibcTrade.lastItemId.
 */
package cn.renlatix.android

import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import cn.renlatix.android.activity.LoginActivity
import cn.renlatix.android.activity.ProductContrastActivity
import cn.renlatix.android.activity.ProductDetailActivity
import cn.renlatix.android.activity.RegisterActivity
import cn.renlatix.android.activity.ReviewDetailActivity
import cn.renlatix.android.activity.SearchActivity
import cn.renlatix.android.activity.WebViewActivity
import cn.renlatix.android.util.LoginUtil
import cn.renlatix.android.util.UrlUtil
import cn.renlatix.android.util.ViewUtil
import cn.renlatix.android.util.WXApiUtil
import cn.renlatix.stubserver.StubServer
import com.alibaba.baichuan.android.trade.AlibcTrade
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.util.Base64

/** Job 20 (deep links) and the rules under jobs 11-20. */
class RoutingTest : UserAppTest() {

    /**
     * Routes uri and asserts that the started screen is the expected one, with uri as the failure
     * message so a failed check names the link. It returns the Intent so callers can check its
     * extras. The !! makes a link that starts nothing fail with a NullPointerException rather than
     * an assertion.
     */
    private fun opens(uri: String, screen: Class<*>) = scheme(uri)!!.also { assertEquals(uri, screen.name, it.component!!.className) }

    @Test
    fun deepLinksOpenTheirScreens() {
        // WXApiUtil receives the application before any link is routed, including the weixinlogin
        // link below.
        WXApiUtil.init(RuntimeEnvironment.getApplication())
        // The segment after product becomes the PRODUCT_ID string extra, so /product/5 gives "5".
        assertEquals("5", opens("renlatix://m.renlatix.cn/product/5", ProductDetailActivity::class.java).getStringExtra("PRODUCT_ID"))
        // An http link is routed the same way as a renlatix one, so /review/102 gives the
        // REVIEW_ID_ATTR extra "102".
        assertEquals("102", opens("http://m.renlatix.cn/review/102", ReviewDetailActivity::class.java)
                .getStringExtra(ReviewDetailActivity.REVIEW_ID_ATTR))
        // A contrast link passes its whole address as EXTRA_URL with the scheme changed from
        // renlatix to http, keeping both model codes in the path.
        assertEquals("http://m.renlatix.cn/product/contrast/RL011/RL012", opens("renlatix://m.renlatix.cn/product/contrast/RL011/RL012",
                ProductContrastActivity::class.java).getStringExtra(ProductContrastActivity.EXTRA_URL))
        opens("renlatix://login", LoginActivity::class.java)
        opens("renlatix://register", RegisterActivity::class.java)
        // The segment after web reaches WebViewActivity unchanged as the url extra; routing does
        // not decode it.
        assertEquals("aHR0cDovL2EuZXhhbXBsZS8=", opens("renlatix://web/aHR0cDovL2EuZXhhbXBsZS8=", WebViewActivity::class.java).getStringExtra("url"))
        // WeChat and the trade page are outside apps: no screen of ours
        assertNull(scheme("renlatix://weixinlogin"))
        assertNull(scheme("renlatix://taobaoitem/560000000001"))
        // The item id is the path segment after taobaoitem.
        assertEquals("560000000001", AlibcTrade.lastItemId)
    }

    /**
     * Pins down which rule wins when a link matches more than one, using addresses that carry a
     * second host inside the path.
     */
    @Test
    fun schemeHostPrecedence() {
        // the web host wins over a product path, a review path over a product path
        opens("renlatix://web/x.renlatix.cn/product/3", WebViewActivity::class.java)
        // The review rule wins under http and a different first host, taking the id 9 from the
        // review segment.
        assertEquals("9", opens("http://a.renlatix.cn/product/x.renlatix.cn/review/9", ReviewDetailActivity::class.java)
                .getStringExtra(ReviewDetailActivity.REVIEW_ID_ATTR))
        // tmall items open as taobao items, host case ignored
        assertNull(scheme("renlatix://TmallItem/560000000002"))
        // The mixed-case TmallItem host is treated as taobaoitem: nothing starts and the trade SDK
        // gets 560000000002.
        assertEquals("560000000002", AlibcTrade.lastItemId)
        // anything else is a web page
        opens("http://m.renlatix.cn/topic/sale", WebViewActivity::class.java)
    }

    @Test
    fun nextIntentRoutes() {
        // Only the data URI of the Intent is compared, and the !! requires every address here to
        // produce some Intent.
        fun route(url: String) = ViewUtil.getNextIntent(url)!!.dataString
        assertEquals("renlatix://m.renlatix.cn/product/5", route("http://m.renlatix.cn/product/5"))
        assertEquals("renlatix://m.renlatix.cn/review/101", route("https://m.renlatix.cn/review/101"))
        // The trailing slash and the back query are dropped, leaving the bare login link.
        assertEquals("renlatix://login", route("http://m.renlatix.cn/login/?back=1"))
        assertEquals("renlatix://register", route("http://m.renlatix.cn/register"))
        // A link that is already a taobaoitem link comes back unchanged.
        assertEquals("renlatix://taobaoitem/7", route("renlatix://taobaoitem/7"))
        // On a click link, the item id is taken from the itemid= part of the ct parameter, so the
        // result is 560000000003.
        assertEquals("renlatix://taobaoitem/560000000003", route("http://g.click.taobao.com/t?e=x&ct=itemid=560000000003&pid=1"))
        // On an item page, the id query parameter gives the item and spm is ignored.
        assertEquals("renlatix://taobaoitem/560000000004", route("https://item.taobao.com/item.htm?id=560000000004&spm=a"))
        // The tkl segment is the item page address, first URI-encoded and then Base64-encoded. The
        // route undoes both layers and applies the item-page rule, giving 560000000005.
        val tkl = Base64.getEncoder().encodeToString(Uri.encode("https://item.taobao.com/item.htm?id=560000000005&spm=a").toByteArray())
        assertEquals("renlatix://taobaoitem/560000000005", route("http://m.renlatix.cn/tkl/$tkl/go"))
        assertEquals("weixin://dl/business", route("weixin://dl/business"))
        // a link without a host goes to the system as it is; a click link without its item id is a web page
        assertEquals("mailto:shop@renlatix.cn", route("mailto:shop@renlatix.cn"))
        // Without ct=itemid, the click link falls through to the web rule, so only the web host is
        // checked.
        assertEquals("web", Uri.parse(route("http://g.click.taobao.com/t?e=x")).host)
        // other web pages go to the in-app browser, the address Base64-encoded
        val web = Uri.parse(route("https://www.example.com/a?b=1"))
        assertEquals("web", web.host)
        // Decoding the path after its leading slash, with flags 0 (DEFAULT), gives back the whole
        // address, query included.
        assertEquals("https://www.example.com/a?b=1", String(android.util.Base64.decode(web.path!!.substring(1), 0)))
    }

    /**
     * Signs in with a wrong password and expects the server's error message, with exactly one
     * sign-in request sent.
     */
    @Test
    fun loginShowsServerErrorAndIgnoresTapsInFlight() {
        val login = open(LoginActivity::class.java)
        val form = login.loginFragment()
        form.signIn("xiaoming", "wrong")
        val label = form.view!!.findViewById<TextView>(R.id.submitTV)
        // The button label switches to its in-progress text as soon as the request starts.
        assertEquals("登录中...", label.text.toString())
        // This second tap comes while the request is still running, and it must not send another
        // sign-in, as the request count of 1 below shows.
        form.submit()
        waitFor("error toast") { toast() != null }
        assertEquals("用户名或密码错误", toast())
        // After the error, the label returns to its idle text.
        assertEquals("登录", label.text.toString())
        assertEquals(1, StubServer.requests.count { it.startsWith("POST api.renlatix.cn /user/signin") })
        // A failed sign-in stores no user and leaves the login screen open.
        assertNull(LoginUtil.getCurrentUserInfo())
        assertFalse(login.isFinishing)
    }

    /**
     * A query made only of spaces counts as blank: a toast asks for a keyword, the result view
     * stays GONE and no URL is loaded.
     */
    @Test
    fun searchRefusesBlankQuery() {
        val search = open(SearchActivity::class.java)
        val input = search.findViewById<EditText>(R.id.query_input)
        input.setText("  ")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("请输入关键词", toast())
        val result = search.findViewById<View>(R.id.search_result_webview)
        assertEquals(View.GONE, result.visibility)
        assertNull(shown(result).lastLoadedUrl)
    }

    /**
     * Only Chinese characters become percent-escapes of their UTF-8 bytes; slashes, digits,
     * hyphens and the extension stay as they are.
     */
    @Test
    fun formatChineseEncodesOnlyChinese() {
        assertEquals("http://m.renlatix.cn/images/%E7%90%83%E9%9E%8B/AJ1-%E8%AF%84%E6%B5%8B.jpg",
                UrlUtil.formatChinese("http://m.renlatix.cn/images/球鞋/AJ1-评测.jpg"))
        // A character that appears twice is encoded at each place it appears.
        assertEquals("http://m.renlatix.cn/a/%E9%9E%8B/%E9%9E%8B.png", UrlUtil.formatChinese("http://m.renlatix.cn/a/鞋/鞋.png"))
        // An address with no Chinese characters comes back unchanged.
        assertEquals("http://m.renlatix.cn/images/review/101.jpg", UrlUtil.formatChinese("http://m.renlatix.cn/images/review/101.jpg"))
        // A null address gives null.
        assertNull(UrlUtil.formatChinese(null))
    }
}
