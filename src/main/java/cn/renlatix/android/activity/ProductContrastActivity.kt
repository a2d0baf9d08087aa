/*
 * Shows a product comparison page in a web view and, when the user shares, builds a share dialog
 * from the products being compared. onCreate loads the URL passed in the intent extra. customShare
 * later reads the web view's current URL and pulls the product ids out of it. It then fetches each
 * product asynchronously and, once every one has answered, titles the share with the first two
 * products' names. Page-view analytics start in onResume and end in onPause.
 */
package cn.renlatix.android.activity

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.Menu
import cn.renlatix.android.R
import cn.renlatix.android.model.Product
import cn.renlatix.android.service.retrofit.ProductService
import cn.renlatix.android.util.EventUtil
import cn.renlatix.android.util.RetrofitUtil
import cn.renlatix.android.util.ToastUtil
import cn.renlatix.android.util.WebViewUtil
import com.tencent.smtt.sdk.WebView
import com.umeng.analytics.MobclickAgent
import com.xyzlf.share.library.bean.ShareEntity
import com.xyzlf.share.library.util.ShareUtil
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.converter.gson.GsonConverterFactory

class ProductContrastActivity : BaseActivity() {
    companion object {
        /**
         * Intent extra key for the comparison page address that onCreate loads.
         */
        val EXTRA_URL = "ProductContrastActivityExtraUri"
    }

    /**
     * Set in onCreate; customShare reads its current URL, so the ids follow any navigation made
     * inside the page.
     */
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_contrast)
        setSupportActionBar(findViewById<Toolbar>(R.id.default_toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        EventUtil.toolBarNavigationOnClick(findViewById<Toolbar>(R.id.default_toolbar)) {
            finish()
        }
        val url = intent.getStringExtra(EXTRA_URL)
        webView = WebViewUtil.getDefaultWebView(window.decorView, this, R.id.product_contrast_webview, url,false)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.default_toolbar_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun customShare() {
        val pids = ArrayList<String>()
        val productMap = HashMap<String, Product>()
        try {
            // Product ids follow "/product/contrast/" in the page URL, separated by "/"
            val url = webView!!.url
            // For a URL ending in /product/contrast/12/34 the split yields ids 12 and 34; a URL
            // without the marker throws on index 1, which is caught, leaving pids empty.
            pids.addAll(url.split("/product/contrast/")[1].split("/"))
        } catch (e: Exception) {
        }

        // Fewer than two ids, including a failed parse, shows a prompt to pick products instead of
        // sharing.
        if (pids.size < 2) {
            ToastUtil.SHORT(this, "请选择要对比的球鞋")
            return
        }
        // Each id gets its own enqueued request, and responses can arrive in any order, so
        // completion is judged by the map's size rather than by which response came last.
        Observable.fromIterable(pids).subscribe(object : Consumer<String> {
            override fun accept(pid: String) {
                val service = RetrofitUtil.create(ProductService::class.java, GsonConverterFactory.create())
                val call = service.infoByPid(pid, false)
                call.enqueue(object : Callback<Product> {
                    override fun onResponse(call: Call<Product>?, response: Response<Product>?) {
                        // an error status has no body and ends like a failed request
                        productMap[pid] = response!!.body() ?: return
                        // Share once every product has been loaded
                        if (productMap.size == pids.size) {
                            // Only the first two ids, in URL order, appear in the title even when
                            // more products are compared.
                            val title = "球鞋对比 \"${productMap[pids[0]]!!.nameStr}\" PK \"${productMap[pids[1]]!!.nameStr}\""
                            val url = webView!!.url
                            // The preview image is built from the first id alone.
                            val imageUrl = "http://img.sneaker-cdn.example/nike/400/${pids[0]}_A.png?imageView2/0/w/250"
                            val shareEntity = ShareEntity(title, "", url, imageUrl)
                            ShareUtil.showShareDialog(this@ProductContrastActivity, shareEntity, 20112)
                        }
                    }

                    override fun onFailure(call: Call<Product>?, t: Throwable?) {
                        // A failed request is only logged, so the map never reaches pids.size and
                        // no dialog opens.
                        Log.e(javaClass.simpleName, "", t)
                    }
                })
            }
        })
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("球鞋对比")
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("球鞋对比")
        MobclickAgent.onPause(this)
    }
}
