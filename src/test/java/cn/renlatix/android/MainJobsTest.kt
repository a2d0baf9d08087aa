/*
 * Robolectric tests that drive MainActivity, the launch screen, push clicks and the update dialog
 * against StubServer, with the proxy set up by AppTest. Each test builds its own activity. Answers
 * arrive on OkHttp threads, so each check waits through waitFor, which keeps idling the main
 * looper. The helpers read the home feed through its adapter: rows skips the header row, ids turns
 * each row into a review id or a row type name, and rowView lays a row out so it can be clicked.
 * StubServer's request log shows which pages and filters were asked for.
 */
package cn.renlatix.android

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import cn.bingoogolapple.bgabanner.BGABanner
import cn.renlatix.android.activity.FullscreenLaunchActivity
import cn.renlatix.android.activity.MainActivity
import cn.renlatix.android.activity.ReviewDetailActivity
import cn.renlatix.android.activity.SchemeActivity
import cn.renlatix.android.fragment.BaseFragment
import cn.renlatix.android.fragment.HomeFragment
import cn.renlatix.android.fragment.HomeFragment.Adapter.VIEW_TYPE
import cn.renlatix.android.fragment.ProductFragment
import cn.renlatix.android.fragment.UpdateDialogFragment
import cn.renlatix.android.fragment.UserFragment
import cn.renlatix.android.model.Postinsert
import cn.renlatix.android.model.Product
import cn.renlatix.android.model.Review
import cn.renlatix.android.model.User
import cn.renlatix.android.util.LoginUtil
import cn.renlatix.stubserver.StubServer
import com.peng.one.push.entity.OnePushMsg
import com.peng.one.push.receiver.BaseOnePushReceiver
import com.vondear.rxtools.RxActivityTool
import kotlinx.android.synthetic.main.activity_main.bottom_navigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

/** Jobs 1-5, 21, 22, 24 of shared/JOBS.md (launch, main screen, home feed, push, update, back). */
class MainJobsTest : AppTest() {

    /**
     * setup() takes the activity through create, start, resume and visible, so its fragments and
     * first requests have started when this returns.
     */
    private fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The cast fails if the list has any other adapter, so call this only after feed has waited
     * for one.
     */
    private fun adapter(rv: RecyclerView) = rv.adapter as HomeFragment.Adapter

    /** The feed's data rows (after the header row). */
    private fun rows(rv: RecyclerView) = adapter(rv).let { a -> (0 until a.itemCount - a.getHeaderLayoutCount()).map { a.getItem(it)!! } }

    /**
     * A review row gives its id and any other row gives its type name, so 15 reviews with 3
     * inserts read like "101".."105", "PostinsertImg", "106" and so on.
     */
    private fun ids(rv: RecyclerView) = rows(rv).map { (it.data as? Review)?.id ?: it.type.name }

    /** The home feed once its first page and its postinserts are shown. */
    private fun feed(a: MainActivity): RecyclerView {
        val rv = a.findViewById<RecyclerView>(R.id.reviewListRecyclerView)
        // 18 rows is the first page shown in full: 15 reviews plus one postinsert after every
        // fifth review.
        waitFor("home feed") { rv.adapter != null && rows(rv).size == 18 }
        return rv
    }

    /** The view of the adapter row at pos, scrolled into the list and laid out. */
    private fun rowView(rv: RecyclerView, pos: Int): View {
        // scrollToPosition only asks for a scroll. The measure and layout below, at the list's
        // current size, run it now so that a holder exists for pos; without them
        // findViewHolderForAdapterPosition gives null.
        rv.scrollToPosition(pos)
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(rv.height, View.MeasureSpec.EXACTLY))
        rv.layout(rv.left, rv.top, rv.right, rv.bottom)
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    /** The query of each request the server got for an api path, oldest first. */
    private fun queries(path: String) = StubServer.requests.filter { it.startsWith("GET api.renlatix.cn $path?") }
            .map { Uri.parse("http://h" + it.substringAfter("cn ")) }

    /**
     * Web addresses travel Base64-encoded in the intents the app starts; this turns them back into
     * text for comparing.
     */
    private fun b64(s: String?) = String(Base64.decode(s, Base64.DEFAULT))

    /**
     * Runs only what is already queued on the main looper; it does not wait for network threads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun launchOpensMainAndFinishes() {
        // A stored user whose token refresh the server will refuse.
        LoginUtil.addLoginUserInfo(User().apply { id = "77"; userName = "gone" })
        val launch = Robolectric.buildActivity(FullscreenLaunchActivity::class.java).setup().get()
        // peekNextStartedActivity leaves the intent in place, so the next line can still take it.
        waitFor("main screen started") { shadowOf(launch).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(launch).nextStartedActivity.component?.className)
        assertTrue(launch.isFinishing)
        // the token refresh that the server answers with an error status keeps the stored user
        waitFor("refresh answered") { requested("GET api.renlatix.cn /user/info?user=77") }
        // The sleep gives the OkHttp thread time to deliver the refused refresh and idle runs what
        // it posted, so the assertion sees the state after the answer was handled.
        Thread.sleep(300)
        idle()
        assertEquals("gone", LoginUtil.getCurrentUserInfo()!!.userName)
    }

    @Test
    fun bottomNavigationSwitchesTabAndIcons() {
        val a = main()
        val menu = a.bottom_navigation.menu
        // Lists the classes of the BaseFragments now visible; exactly one is expected at a time.
        fun shown() = a.supportFragmentManager.fragments.filter { it is BaseFragment && it.isVisible }.map { it.javaClass }
        // The drawable id each of the three menu icons was made from shows which item carries its
        // _sel variant.
        fun icons() = (0..2).map { shadowOf(menu.getItem(it).icon).createdFromResId }
        assertEquals(listOf(HomeFragment::class.java), shown())
        a.findViewById<View>(R.id.product).performClick()
        // The fragment switch is committed on the looper, so idle runs it before anything is read.
        idle()
        assertEquals(listOf(ProductFragment::class.java), shown())
        assertEquals(listOf(R.drawable.ic_main_bottom_nav_home, R.drawable.ic_main_bottom_nav_product_sel, R.drawable.ic_main_bottom_nav_user), icons())
        a.findViewById<View>(R.id.user_center).performClick()
        idle()
        assertEquals(listOf(UserFragment::class.java), shown())
        assertEquals(listOf(R.drawable.ic_main_bottom_nav_home, R.drawable.ic_main_bottom_nav_product, R.drawable.ic_main_bottom_nav_user_sel), icons())
        a.findViewById<View>(R.id.home).performClick()
        idle()
        assertEquals(listOf(HomeFragment::class.java), shown())
        assertEquals(listOf(R.drawable.ic_main_bottom_nav_home_sel, R.drawable.ic_main_bottom_nav_product, R.drawable.ic_main_bottom_nav_user), icons())
    }

    @Test
    fun homeFeedShowsBannerReviewsPostinsertsAndLoadsMore() {
        val a = main()
        val rv = feed(a)
        val banner = a.findViewById<BGABanner>(R.id.review_banner)
        // The banner fills in from its own request, separate from the feed, so it has a wait of
        // its own.
        waitFor("banner slides") { banner.itemCount == 3 }
        assertEquals(listOf("101", "102", "103", "104", "105", "PostinsertImg", "106", "107", "108", "109", "110", "PostinsertProductList",
                "111", "112", "113", "114", "115", "PostinsertProductList"), ids(rv))
        // Data row 9 is review 109: rows 0-4 are 101-105, row 5 is the insert, and rows 6-9 are
        // 106-109.
        assertEquals(VIEW_TYPE.ZX, rows(rv)[9].type)
        // Adapter position 1 is the first data row, review 101, because position 0 is the header.
        assertEquals("实战评测：Air Jordan 1 High OG", rowView(rv, 1).findViewById<TextView>(R.id.postTitle).text.toString())
        // single() also proves that the first screen asked for the list only once.
        assertEquals("1", queries("/wordpress/post/list").single().getQueryParameter("page"))
        // reaching the last row asks for page 2: the last 5 reviews and a postinsert
        rowView(rv, adapter(rv).itemCount - 1)
        // 18 rows plus 5 reviews and 1 insert gives 24.
        waitFor("page 2") { rows(rv).size == 24 }
        // take(2) leaves room for later list requests without failing the check.
        assertEquals(listOf("1", "2"), queries("/wordpress/post/list").map { it.getQueryParameter("page") }.take(2))
        assertEquals(listOf("116", "117", "118", "119", "120", "PostinsertImg"), ids(rv).drop(18))
    }

    @Test
    fun postinsertFollowsEveryFifthReviewUpToThreePerPage() {
        val a = main()
        val rv = feed(a)
        // curFrag is the tab MainActivity shows at the moment.
        val home = a.curFrag as HomeFragment
        // 20 reviews in one page: inserts after 5, 10 and 15, none after 20; q goes on from the first page's 3
        home.addReviews(ArrayList((1..20).map { Review().apply { id = "r$it"; isXiexun = false; image = "i"; phoneImage = "i" } }))
        // 20 reviews plus 3 inserts gives 23 rows more than the first page's 18.
        waitFor("rows added") { rows(rv).size == 18 + 23 }
        val added = rows(rv).drop(18)
        // Positions in the added rows: 5 reviews and then the insert at 5, 5 more and the insert
        // at 11, 5 more and the insert at 17, then the last 5 reviews with no insert.
        assertEquals(listOf(5, 11, 17), added.withIndex().filter { it.value.data is Postinsert }.map { it.index })
        // The first page used q 0 to 2, so this page carries on at 3.
        assertEquals(listOf(3, 4, 5), listOf(5, 11, 17).map { (added[it].data as Postinsert).q })
        assertEquals(listOf(VIEW_TYPE.PostinsertImg, VIEW_TYPE.PostinsertImg, VIEW_TYPE.PostinsertProductList), listOf(5, 11, 17).map { added[it].type })
        // a short page gets none
        home.addReviews(ArrayList((1..4).map { Review().apply { id = "s$it"; isXiexun = true; image = "i"; phoneImage = "i" } }))
        // A page of 4 reviews adds exactly 4 rows and no insert.
        waitFor("short page") { rows(rv).size == 18 + 23 + 4 }
        // These reviews have isXiexun true and are all shown as ZX rows.
        assertTrue(rows(rv).takeLast(4).all { it.type == VIEW_TYPE.ZX })
    }

    @Test
    fun homeFiltersRestartListAtPageOne() {
        val a = main()
        val rv = feed(a)
        val grid = a.findViewById<RecyclerView>(R.id.secendrecyv)
        a.findViewById<View>(R.id.pcfilter).performClick()
        // 9 rows means 8 reviews plus one insert after the fifth.
        waitFor("评测 rows") { rows(rv).size == 9 }
        assertEquals(listOf("101", "102", "103", "104", "105", "PostinsertImg", "106", "107", "108"), ids(rv))
        // A filter starts the list again, so the insert count q starts again at 0.
        assertEquals(0, (rows(rv)[5].data as Postinsert).q)
        // "more" shows the tag grid; a tag filters by biaoqian
        a.findViewById<View>(R.id.morefilter).performClick()
        assertEquals(View.VISIBLE, grid.visibility)
        // Lays the list out first, so the grid above it gets its place before it is measured.
        rowView(rv, 0)
        // An UNSPECIFIED height lets the grid lay out every tag, so the holder at position 2
        // exists.
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        grid.layout(grid.left, grid.top, grid.right, grid.top + grid.measuredHeight)
        val lining = grid.findViewHolderForAdapterPosition(2)!!.itemView as TextView
        assertEquals("李宁", lining.text.toString())
        lining.performClick()
        // Only three reviews carry that tag, too few for an insert.
        waitFor("李宁 rows") { ids(rv) == listOf("111", "112", "113") }
        // all: no filter, grid hidden
        a.findViewById<View>(R.id.allfilter).performClick()
        waitFor("all rows") { rows(rv).size == 18 }
        // Choosing all hides the tag grid again.
        assertEquals(View.GONE, grid.visibility)
        // each filter asked for page 1 with its Base64 classification / tag
        assertEquals(listOf("" to "", "评测" to "", "" to "李宁", "" to ""), queries("/wordpress/post/list").filter { it.getQueryParameter("page") == "1" }
                .map { b64(it.getQueryParameter("classification")) to b64(it.getQueryParameter("tag")) })
    }

    @Test
    fun feedClicksOpenReviewBannerAndPostinsert() {
        val a = main()
        val rv = feed(a)
        // banner 2 is a product page
        val banner = a.findViewById<BGABanner>(R.id.review_banner)
        waitFor("banner slides") { banner.itemCount == 3 }
        // The banner is moved to slide 1 before that slide's view is clicked.
        banner.setCurrentItem(1)
        banner.getItemView<View>(1).performClick()
        // nextStartedActivity takes the intent away, so each later check reads the next start.
        assertEquals(Uri.parse("renlatix://m.renlatix.cn/product/22"), shadowOf(a).nextStartedActivity.data)
        rowView(rv, 1).performClick()
        val review = shadowOf(a).nextStartedActivity
        assertEquals(Uri.parse("renlatix://m.renlatix.cn/review/101"), review.data)
        // Sends the review link through SchemeActivity to show which screen and id extra it routes
        // to.
        val scheme = Robolectric.buildActivity(SchemeActivity::class.java, review).setup().get()
        val detail = shadowOf(scheme).nextStartedActivity
        assertEquals(ReviewDetailActivity::class.java.name, detail.component?.className)
        assertEquals("101", detail.getStringExtra(ReviewDetailActivity.REVIEW_ID_ATTR))
        // a review not of renlatix opens its redirect as a web page
        rowView(rv, 17).performClick()
        // Adapter position 17 is data row 16, review 115. The path's leading slash is dropped
        // before the rest is Base64-decoded.
        assertEquals("http://m.renlatix.cn/topic/115", b64(shadowOf(a).nextStartedActivity.data!!.path!!.substring(1)))
        // the img postinsert: a web page
        rowView(rv, 6).performClick()
        assertEquals("http://m.renlatix.cn/topic/sale", b64(shadowOf(a).nextStartedActivity.data!!.path!!.substring(1)))
        // "more" of a product postinsert: the product tab with its filter
        rowView(rv, 12).findViewById<View>(R.id.morebtn).performClick()
        // The tab switch is queued, so idle runs it before curFrag is read.
        idle()
        val products = a.curFrag as ProductFragment
        assertEquals(R.id.product, a.bottom_navigation.selectedItemId)
        // The product tab gets the insert's sale type, its order and its search keys.
        assertEquals(listOf("onsale", "tb_min_price:asc", "11"), listOf(products.saleType.name, products.order, products.searchs.joinToString()))
        waitFor("product list") { queries("/product/list").isNotEmpty() }
        // The product list request carries the insert's key as its search parameter.
        assertEquals(listOf("11"), queries("/product/list").last().getQueryParameters("search"))
    }

    @Test
    fun goProductFilterParsesSaletypeKeysOrder() {
        val a = main()
        // Builds the keys parameter as a link carries it: the JSON is URL-encoded, then
        // Base64-encoded without line breaks, then URL-encoded again, because Base64 output may
        // contain +, / and =.
        fun keys(json: String) = URLEncoder.encode(Base64.encodeToString(URLEncoder.encode(json, "UTF-8").toByteArray(), Base64.NO_WRAP), "UTF-8")
        a.goProductFilter("http://m.renlatix.cn/products?saletype=onsale&order=listprice:desc&keys=" + keys("""[{"id":3},{"id":"7"},{"name":"x"}]"""))
        val p = a.curFrag as ProductFragment
        // A numeric id and a string id both end up as strings, and an entry with no id gives
        // "null".
        assertEquals(listOf(Product.SaleType.onsale, "listprice:desc", listOf("3", "7", "null")), listOf(p.saleType, p.order, p.searchs.toList()))
        // parameters left out fall back to all / no order / no keys
        a.goProductFilter("http://m.renlatix.cn/products")
        // The same fragment is reused, so the earlier filter must be cleared rather than kept.
        assertEquals(listOf(Product.SaleType.all, "", listOf<String>()), listOf(p.saleType, p.order, p.searchs.toList()))
    }

    @Test
    fun pushClickStartsLaunchAndTarget() {
        // the app is not running: no activity stack yet
        RxActivityTool::class.java.getDeclaredField("activityStack").apply { isAccessible = true }.set(null, null)
        // Push clicks reach the app as broadcasts, and activities started from the application are
        // recorded on its shadow.
        val app = RuntimeEnvironment.getApplication()
        fun click(type: String, data: String): List<Intent> {
            app.sendBroadcast(Intent(BaseOnePushReceiver.ACTION_RECEIVE_NOTIFICATION_CLICK).putExtra("msg", OnePushMsg(hashMapOf("type" to type, "data" to data))))
            // Idle delivers the broadcast, so the receiver's starts are recorded before they are
            // read.
            idle()
            // the shadow hands out the latest first
            return generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()
        }
        val review = click("review", "101")
        // With no activity stack, the launch screen starts first, ahead of the target.
        assertEquals(FullscreenLaunchActivity::class.java.name, review[0].component?.className)
        // NEW_TASK is needed because the start comes from outside any activity.
        assertTrue(review[0].flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(Uri.parse("renlatix://m.renlatix.cn/review/101"), review[1].data)
        val web = click("webview", "http://m.renlatix.cn/topic/summer")
        // The last start is the web page, whose address sits Base64-encoded in the path after the
        // slash.
        assertEquals("http://m.renlatix.cn/topic/summer", b64(web.last().data!!.path!!.substring(1)))
    }

    @Test
    fun updateDialogShownForNewVersion() {
        val a = main()
        // The version check arrives by network after the screen opens, so this waits for the
        // dialog tagged "dialog" to be showing.
        waitFor("update dialog") { (a.supportFragmentManager.findFragmentByTag("dialog") as UpdateDialogFragment?)?.dialog?.isShowing == true }
        val dialog = a.supportFragmentManager.findFragmentByTag("dialog") as UpdateDialogFragment
        // The title carries the version number that the server's version file announces.
        assertEquals("是否升级到2.0.0版本？", dialog.view!!.findViewById<TextView>(R.id.update_title).text.toString())
        assertTrue(requested("GET m.renlatix.cn /android_version.json"))
    }

    @Test
    fun backKeyMovesTaskToBack() {
        val a = main()
        // Down and up together make a full press of the back key.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // Back moves the task behind other tasks; the screen is not finished, so it stays alive.
        assertTrue(shadowOf(a).isTaskMovedToBack)
        assertFalse(a.isFinishing)
    }
}
