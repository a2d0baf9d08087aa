/*
 * Robolectric tests for the product tab and its sort and filter popups, the product detail and
 * contrast screens, sharing, Taobao links and the Alipay error path, all against StubServer. A
 * screen's data comes by network, so each check waits with until. until also moves the main
 * looper's clock forward, so queued popup and layout work gets to run. The helpers find views by
 * searching the whole view tree for exact text, read the latest popup, read each list row as a
 * product followed by its related products, and drain started intents until the wanted one comes
 * up. Tests that change system properties or server data put them back before the next test.
 */
package cn.renlatix.android

import android.content.Intent
import android.net.Uri
import android.graphics.Paint
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.renlatix.android.activity.BaseActivity
import cn.renlatix.android.activity.LoginActivity
import cn.renlatix.android.activity.MainActivity
import cn.renlatix.android.activity.ProductContrastActivity
import cn.renlatix.android.activity.ProductDetailActivity
import cn.renlatix.android.activity.SchemeActivity
import cn.renlatix.android.fragment.ProductFragment
import cn.renlatix.android.Module.GlideApp
import cn.renlatix.android.model.ProductRel
import cn.renlatix.android.service.retrofit.CollectionService
import cn.renlatix.android.util.AlipayUtil
import cn.renlatix.android.util.LoginUtil
import cn.renlatix.android.util.RetrofitUtil
import cn.renlatix.android.util.ViewUtil
import cn.renlatix.stubserver.StubServer
import com.alibaba.baichuan.android.trade.AlibcTrade
import com.tencent.smtt.sdk.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Jobs 6-10, 23, 25, 26 (product list, sort, filter screen, detail, contrast, share, Taobao item, Alipay). */
class ProductJobsTest : AppTest() {

    /** Lets a frame pass (layout of lists and popups) before the condition is read. */
    private fun until(what: String, condition: () -> Boolean) = waitFor(what) {
        // idleFor moves the clock forward 20 ms and runs the tasks that fall due in that time,
        // which idle() alone would leave waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); condition()
    }

    /**
     * Depth first, each parent before its children, so the outer of two views with the same text
     * comes first.
     */
    private fun views(v: View): List<View> =
            listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    /**
     * Gives the first TextView whose whole text equals t, or null.
     */
    private fun View.withText(t: String) = views(this).firstOrNull { it is TextView && it.text.toString() == t } as TextView?

    private fun popup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.contentView

    /**
     * The adapter's items are typed loosely, so each row is cast to the list of products it holds.
     */
    @Suppress("UNCHECKED_CAST")
    private fun rows(f: ProductFragment) = f.recyclerAdapter!!.let { a ->
        (0 until a.itemCount - a.getHeaderLayoutCount()).map { a.getItem(it) as List<ProductRel> }
    }

    /** MainActivity, then the 真货 tab, until its first page is shown. */
    private fun productTab(): Pair<MainActivity, ProductFragment> {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting the item runs the same switch as a tap on it.
        a.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.product
        shadowOf(Looper.getMainLooper()).idle()
        val f = a.supportFragmentManager.fragments.filterIsInstance<ProductFragment>().single()
        // 40 rows is one full page, the count=40 of the list request.
        until("product rows") { f.recyclerAdapter != null && rows(f).size == 40 }
        return a to f
    }

    /**
     * The link is opened through SchemeActivity, and the screen it routes to is returned.
     */
    private fun link(url: String) =
            shadowOf(Robolectric.buildActivity(SchemeActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get()).nextStartedActivity

    private fun detail(id: String): ProductDetailActivity {
        val a = Robolectric.buildActivity(ProductDetailActivity::class.java, Intent().putExtra("PRODUCT_ID", id)).setup().get()
        // The buy text becomes visible once the price without a size has loaded.
        until("sizeless price") { a.findViewById<TextView>(R.id.product_detail_buy_btn_text).visibility == View.VISIBLE }
        return a
    }

    /** The next screen started for result that matches (earlier starts are passed over). */
    private fun startedForResult(a: BaseActivity, match: (Intent) -> Boolean): ShadowActivity.IntentForResult {
        // Intents that do not match are taken from the queue and dropped, so a later call can't
        // see them.
        var s: ShadowActivity.IntentForResult? = null
        until("screen started") {
            s = generateSequence { shadowOf(a).nextStartedActivityForResult }.firstOrNull { match(it.intent) }
            s != null
        }
        return s!!
    }

    /** Taps the toolbar's share item; gives the share started for result. */
    private fun share(a: BaseActivity): ShadowActivity.IntentForResult {
        // The share item exists only once the toolbar menu has been inflated.
        until("share item") { a.findViewById<View>(R.id.toolbar_share) != null }
        a.findViewById<View>(R.id.toolbar_share).performClick()
        return startedForResult(a) { it.action == Intent.ACTION_SEND }
    }

    @Test
    fun productListShowsRowsWithRelatedItemsAndLoadsMore() {
        val (_, f) = productTab()
        // The first page asks for page 1 with 40 products.
        assertTrue(requested("GET api.renlatix.cn /product/list?page=1&count=40&"))
        // each row: the product, then its related products (same brand and type) merged by id
        assertEquals(listOf("1", "2", "3", "4"), rows(f)[0].map { it.id })
        // Row 1 leads with product 2, and the rest of its group follows in id order.
        assertEquals(listOf("2", "1", "3", "4"), rows(f)[1].map { it.id })
        val list = f.view!!.findViewById<RecyclerView>(R.id.lrecy)
        // The product's name is shown somewhere in the laid-out list.
        assertTrue(list.withText("Air Jordan 1 High OG 芝加哥") != null)
        // scrolling to the last row loads page 2: 5 products, a short page, which ends the list
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        // 40 rows plus a short page of 5 gives 45; a page of fewer than 40 ends the list.
        until("page 2") { rows(f).size == 45 }
        // The last row is product 45 followed by its related products 43 and 44.
        assertEquals(listOf("45", "43", "44"), rows(f)[44].map { it.id })
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        until("last row shown") { list.withText("安踏 C37 粉色") != null }
        // Scrolling to the end once more must not ask again, so the test waits and then checks
        // that no request for page 3 went out.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(requested("GET api.renlatix.cn /product/list?page=3"))
    }

    @Test
    fun sortAndSaleTypeButtonsReloadTheList() {
        val (a, f) = productTab()
        a.findViewById<View>(R.id.filterbtn).performClick()
        until("order screen") { popup()?.withText("现价从低到高") != null }
        (popup()!!.withText("现价从低到高")!!.parent as View).performClick()
        // The list reloads sorted by lowest price, so product 44 comes first.
        until("rows by lowest price") { rows(f).size == 40 && rows(f)[0][0].id == "44" }
        // The sort button shows the chosen order as its label.
        assertEquals("现价从低到高", a.findViewById<TextView>(R.id.filterbtn).text.toString())
        assertTrue(requested("GET api.renlatix.cn /product/list?page=1&count=40&query=&saletype=all&order=tb_min_price"))
        a.findViewById<View>(R.id.lookSalebtn).performClick()
        // The on-sale list has 30 rows, and each lead product has a sale price.
        until("on-sale rows") { rows(f).size == 30 }
        assertEquals("44", rows(f)[0][0].id)
        assertTrue(rows(f).all { it[0].singleSalePrice != null })
        assertTrue(requested("GET api.renlatix.cn /product/list?page=1&count=40&query=&saletype=onsale&order=tb_min_price"))
        a.findViewById<View>(R.id.lookAllbtn).performClick()
        until("all rows") { rows(f).size == 40 }
        // the order stays chosen
        assertEquals(2, StubServer.requests.count { it.contains("&saletype=all&order=tb_min_price") })
        // a second tap before the first list came: only the list of the last tap is shown
        Thread.sleep(500) // the buttons drop taps within 500 ms of their last one
        // These two taps come quickly one after the other, so the on-sale list of the first tap
        // may still be on its way.
        a.findViewById<View>(R.id.lookSalebtn).performClick()
        a.findViewById<View>(R.id.lookAllbtn).performClick()
        until("all rows again") { rows(f).size == 40 }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // After the wait, the list is still the 40 rows of all products, not the 30 on-sale rows
        // that answer the first tap.
        assertEquals(40, rows(f).size)
        // an item view that showed a sale price, bound again to a product without one
        val items = ProductFragment.ProductItemAdapter(f, 100, GlideApp.with(f), 1)
        val item = LayoutInflater.from(a).inflate(R.layout.viewholder_product_list_item, null)
        items.createItemView(item, f, rows(f).first { it[0].singleSalePrice != null }[0], 100, GlideApp.with(f), 0)
        items.createItemView(item, f, rows(f).first { it[0].singleSalePrice == null }[0], 100, GlideApp.with(f), 0)
        // Binding a product without a sale price clears the sale text and drops the strike-through
        // that the first binding put on the list price.
        assertEquals("", item.findViewById<TextView>(R.id.salep).text.toString())
        assertEquals(0, item.findViewById<TextView>(R.id.listp).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG)
    }

    /**
     * The count label of the filter popup, which also applies the filter when tapped.
     */
    private fun count() = popup()!!.findViewById<TextView>(R.id.count_textview).text.toString()

    private fun filterScreen(): Pair<MainActivity, ProductFragment> {
        val (a, f) = productTab()
        a.findViewById<View>(R.id.showProductScreenbtn).performClick()
        // The popup is ready once its keys are shown and the count covers all 45 products.
        until("filter screen") { popup()?.withText("adidas") != null && count() == "共45件符合条件的产品" }
        return a to f
    }

    @Test
    fun filterScreenCountsThenReloadsTheList() {
        val (a, f) = filterScreen()
        popup()!!.withText("adidas")!!.performClick()
        // Each choice asks the server for a new count before anything is applied.
        until("count for adidas") { count() == "共12件符合条件的产品" }
        popup()!!.findViewById<View>(R.id.saletype_btn_onsale).performClick()
        until("count for adidas on sale") { count() == "共8件符合条件的产品" }
        popup()!!.findViewById<View>(R.id.count_textview).performClick()
        // Tapping the count label loads the list with the chosen filter: 8 rows.
        until("filtered rows") { rows(f).size == 8 }
        assertTrue(rows(f).all { it[0].name!!.startsWith("adidas") && it[0].singleSalePrice != null })
        // The list request carries the chosen key as a search value together with the sale type.
        assertTrue(requested("GET api.renlatix.cn /product/list?page=1&count=40&query=&search=12&saletype=onsale"))
        // opened again while the server can't be reached: a screen without keys
        System.setProperty("http.proxyPort", "1")
        Thread.sleep(500) // the button drops taps within 500 ms of its last one
        a.findViewById<View>(R.id.showProductScreenbtn).performClick()
        val keys = { popup()!!.findViewById<RecyclerView>(R.id.product_key_recyclerview) }
        // With the server out of reach, the popup still opens; its key list is simply empty.
        until("empty key list") { keys().adapter != null && keys().adapter!!.itemCount == 0 }
    }

    @Test
    fun productKeysSelectUnselectAndReset() {
        val (a, f) = filterScreen()
        val liNing = popup()!!.withText("李宁")!!
        val adidas = popup()!!.withText("adidas")!!
        // each key fills the list's height: the user scrolls down to the type key
        popup()!!.findViewById<RecyclerView>(R.id.product_key_recyclerview).scrollToPosition(1)
        // The type value has been laid out and can now be found.
        until("type key") { popup()!!.withText("休闲鞋") != null }
        val casual = popup()!!.withText("休闲鞋")!!
        liNing.performClick()
        // Choosing one brand gives 9 products and hides type values that no remaining product has.
        until("李宁 only") { count() == "共9件符合条件的产品" && casual.visibility == View.GONE }
        adidas.performClick()
        // Two values of one key add up: 9 + 12 gives 21, and the type value is back.
        until("李宁 or adidas") { count() == "共21件符合条件的产品" && casual.visibility == View.VISIBLE }
        adidas.performClick()
        // Removing the second brand returns to 9 and hides the type value again.
        until("李宁 again") { count() == "共9件符合条件的产品" && casual.visibility == View.GONE }
        // the brand key still holds a choice, so its row is not narrowed away
        assertEquals(View.VISIBLE, (liNing.parent.parent as View).visibility)
        popup()!!.findViewById<View>(R.id.product_screen_cz_btn).performClick()
        // Reset brings back the count for all 45 products.
        until("reset count") { count() == "共45件符合条件的产品" }
        assertEquals(View.VISIBLE, casual.visibility)
        // Reset returns the brand value to its unchosen text color.
        assertEquals(a.resources.getColor(R.color.popupwindow_product_screen_value_text_color), liNing.currentTextColor)
        // the brand row bound again (a data change): each value once, 李宁 still chosen
        liNing.performClick()
        until("李宁 chosen") { count() == "共9件符合条件的产品" }
        val keys = popup()!!.findViewById<RecyclerView>(R.id.product_key_recyclerview)
        keys.scrollToPosition(0)
        keys.adapter!!.notifyDataSetChanged()
        // notifyDataSetChanged rebinds the row, which shows up as a new TextView holding the same
        // text.
        until("brand row bound again") { popup()!!.withText("李宁") !== liNing }
        // After rebinding, each value appears once, not added a second time to the old views.
        assertEquals(1, views(keys).count { (it as? TextView)?.text?.toString() == "李宁" })
        // White text marks a value that is chosen, and the choice lives on through the rebind.
        assertEquals(a.resources.getColor(R.color.white), popup()!!.withText("李宁")!!.currentTextColor)
        popup()!!.withText("李宁")!!.performClick()
        until("李宁 unchosen") { count() == "共45件符合条件的产品" }
        popup()!!.findViewById<View>(R.id.count_textview).performClick()
        // Applying with nothing chosen leaves the fragment's search keys empty.
        assertEquals(0, f.searchs.size)
    }

    @Test
    fun productLinkOpensDetailWithPriceAndCollects() {
        val next = link("renlatix://m.renlatix.cn/product/1")
        assertEquals(ProductDetailActivity::class.java.name, next.component!!.className)
        val a = Robolectric.buildActivity(ProductDetailActivity::class.java, next).setup().get()
        val buy = a.findViewById<TextView>(R.id.product_detail_buy_btn_text)
        // Before a size is chosen, the button shows the product's lowest price.
        until("price") { buy.text.toString() == "¥974 去购买" }
        a.findViewById<View>(R.id.product_detail_buy_btn).performClick()
        // Buying without a size only shows a toast asking for one.
        assertEquals("请选择尺码", ShadowToast.getTextOfLatestToast())
        // collecting needs a user: the login screen comes first
        a.findViewById<View>(R.id.product_detail_add_collection).performClick()
        // Without a user, collecting first opens the login screen for a result.
        val login = startedForResult(a) { it.component?.className == LoginActivity::class.java.name }.intent
        LoginUtil.flushToken("1") {}
        // flushToken stores the user off the main thread, so this waits until it is there.
        until("user") { LoginUtil.getCurrentUserInfo() != null }
        val token = LoginUtil.getCurrentUserInfo()!!.token
        // the product was collected on the page before
        RetrofitUtil.create(CollectionService::class.java).addCollection("product", "1", token).execute()
        // Passing RESULT_LOGIN_OK back to the screen makes it check again whether the product is
        // collected.
        shadowOf(a).receiveResult(login, BaseActivity.RESULT_LOGIN_OK, null)
        val text = a.findViewById<TextView>(R.id.product_detail_add_collection_text)
        // The collect text turns default_sel once the server says the product is collected.
        until("collected") { text.currentTextColor == a.resources.getColor(R.color.default_sel) }
        // The check sends the product id with the token of the new user.
        assertTrue(requested("GET api.renlatix.cn /product/hascollection?product=1&token=$token"))
        // the server forgets the token: the check answers 401, the screen stays as it is
        StubServer.reset()
        val b = detail("2")
        until("check answered") { requested("GET api.renlatix.cn /product/hascollection?product=2") }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // The 401 answer leaves the screen open.
        assertFalse(b.isFinishing)
    }

    @Test
    fun detailNeedsSizeToBuyAndRoundsSharePriceHalfUp() {
        // product 1 offered at 198.5 without a size, 205.7 in size 41
        val data = File.createTempFile("data", ".json")
        // A copy of the server data with different size prices for product 1.
        data.writeText(File("stubs/cn/renlatix/stubserver/data.json").readText().replace("40:974,41:974,42:994,43:994", "40:198.5,41:205.7"))
        // The property is set before StubServer.reset, which the test relies on to read the edited
        // copy.
        System.setProperty("stubserver.data", data.path)
        try {
            StubServer.reset()
            val a = detail("1")
            // Without a size, the lowest of the offered prices is shown: 198.5.
            assertEquals("¥198.5 去购买", a.findViewById<TextView>(R.id.product_detail_buy_btn_text).text.toString())
            // the page reports size 41: its price shows, buying opens the offer
            val js = shadowOf((a.findViewById<WebView>(R.id.productDetailWebView).view as android.webkit.WebView))
                    .getJavascriptInterface("renlatix")
            // Calls the page's method on the object that the app registered under the name
            // renlatix, the same way the page would call it.
            js.javaClass.getMethod("loadSinglePrice", String::class.java).invoke(js, "41")
            until("size price") { a.findViewById<TextView>(R.id.product_detail_buy_btn_text).text.toString() == "¥205.7 去购买" }
            a.findViewById<View>(R.id.product_detail_buy_btn).performClick()
            // With a size chosen, buying opens the Taobao item link with the offer's item id.
            assertEquals(Uri.parse("renlatix://taobaoitem/560000000001"), shadowOf(a).nextStartedActivity.data)
            // the share title keeps the sizeless price, rounded half up
            assertEquals("Air Jordan 1 High OG 芝加哥  快传真货频道¥199元起", share(a).intent.getStringExtra(Intent.EXTRA_SUBJECT))
        } finally {
            // Clears the property and deletes the copy so that later tests read the usual data.
            System.clearProperty("stubserver.data")
            data.delete()
        }
    }

    @Test
    fun contrastLinkSharesBothProductNames() {
        val next = link("renlatix://m.renlatix.cn/product/contrast/RL011/RL081")
        // The app link becomes a web address carried in EXTRA_URL.
        assertEquals("http://m.renlatix.cn/product/contrast/RL011/RL081", next.getStringExtra(ProductContrastActivity.EXTRA_URL))
        val a = Robolectric.buildActivity(ProductContrastActivity::class.java, next).setup().get()
        val sent = share(a)
        // The share is started for result with request code 20112.
        assertEquals(20112, sent.requestCode)
        assertEquals("球鞋对比 \"Air Jordan 1 High OG 芝加哥\" PK \"adidas Yeezy Boost 350 V2 斑马\"", sent.intent.getStringExtra(Intent.EXTRA_SUBJECT))
        // an id the server doesn't have: no share, the screen stays
        val b = Robolectric.buildActivity(ProductContrastActivity::class.java, link("renlatix://m.renlatix.cn/product/contrast/RL011/RL999")).setup().get()
        until("share item") { b.findViewById<View>(R.id.toolbar_share) != null }
        b.findViewById<View>(R.id.toolbar_share).performClick()
        // The share asks the server for both products; this waits until the request for the
        // missing one has gone out.
        until("both asked") { requested("GET api.renlatix.cn /product?pid=RL999") }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // With one product missing, no share screen is started.
        assertTrue(generateSequence { shadowOf(b).nextStartedActivityForResult }.none { it.intent.action == Intent.ACTION_SEND })
    }

    @Test
    fun shareOnDetailSendsTitleAndUrlThenToastsResult() {
        val a = detail("2")
        val sent = share(a)
        assertEquals(20112, sent.requestCode)
        assertEquals("Air Jordan 1 High OG 黑脚趾  快传真货频道¥779元起", sent.intent.getStringExtra(Intent.EXTRA_SUBJECT))
        // The share text includes the product's web address.
        assertTrue(sent.intent.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.shop.example/product/2"))
        // Sends back what the share screen reports: the channel and the status as extras.
        shadowOf(a).receiveResult(sent.intent, 20112, Intent().putExtra("extra_show_channel", 2).putExtra("extra_share_status", 1))
        // The result is shown as a toast that names the channel and the status.
        assertEquals("shareadk callback: channel=2 ; status=1", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun taobaoLinksOpenTheTradePage() {
        // Three link forms: the app's own link, a click link whose item id sits in the ct
        // parameter, and an item page with an id query.
        for ((url, id) in listOf("renlatix://taobaoitem/5601" to "5601",
                "https://g.click.taobao.com/t?e=x&ct=itemid=5602&pid=p" to "5602",
                "https://item.taobao.com/item.htm?id=5603&spm=a" to "5603")) {
            Robolectric.buildActivity(SchemeActivity::class.java, ViewUtil.getNextIntent(url)).setup()
            // The link is used as the failure message, so a failed case shows which form broke.
            assertEquals(url, id, AlibcTrade.lastItemId)
        }
    }

    @Test
    fun alipayUnpaidCallsError() {
        val a = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
        var result = ""
        // The result is read straight after the call, so the error callback has already run by the
        // time alipay returns.
        AlipayUtil.alipay(a, "T1", "0.01", "球鞋", "detail", { result = "paid" }, { result = "error" })
        assertEquals("error", result)
    }
}
