/*
 * Shows one product's detail page: a web view renders the product page, while native controls
 * handle collecting the product and buying it. onCreate loads the page with a JavaScript bridge,
 * then initView fetches the product record, and that response starts a price lookup with no size.
 * The page script can later call loadSinglePrice with a chosen size. Each lookup stores its result
 * and relabels the buy button. The collected state changes only through renderHasCollection,
 * reached from checkCollection's response or from the page script. Share text reads product, so it
 * depends on the product response having arrived.
 */
package cn.renlatix.android.activity

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.webkit.JavascriptInterface
import cn.renlatix.android.R
import cn.renlatix.android.model.Product
import cn.renlatix.android.model.User
import cn.renlatix.android.service.retrofit.ProductService
import cn.renlatix.android.service.retrofit.TbkproService
import cn.renlatix.android.util.Const
import cn.renlatix.android.util.EventUtil
import cn.renlatix.android.util.LoginUtil
import cn.renlatix.android.util.RetrofitUtil
import cn.renlatix.android.util.ToastUtil
import cn.renlatix.android.util.UrlUtil
import cn.renlatix.android.util.ViewUtil
import cn.renlatix.android.util.WebChromeClient
import cn.renlatix.android.util.WebViewJsApi
import cn.renlatix.android.util.WebViewUtil
import com.bumptech.glide.Glide
import com.tencent.smtt.sdk.WebView
import com.umeng.analytics.MobclickAgent
import com.xyzlf.share.library.bean.ShareEntity
import kotlinx.android.synthetic.main.activity_product_detail.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.converter.gson.GsonConverterFactory
import java.math.BigDecimal

class ProductDetailActivity : BaseActivity() {

    /**
     * Filled by the infoByID response; loadSinglePrice reads its pid, so a size request made
     * before that response throws inside its try and is only logged.
     */
    private var product: Product? = null
    private var productId: String? = null
    /**
     * Result of the latest price lookup, kept even when null; the buy button opens its url only
     * when has is true.
     */
    private var tbkProSinglePrice: TbkproService.TbkproSingleModel? = null
    /**
     * Size sent with the latest price request; "" means no size chosen, which blocks buying, and
     * the automatic first lookup also leaves it "".
     */
    private var selectSinglePriceSize: String = ""
    /**
     * Whole-unit sizeless price for the share title; stays "" until a sizeless lookup returns a
     * price.
     */
    private var noSizeSinglePrice: String = ""
    private var webView: WebView? = null
    /**
     * Set to true only by renderHasCollection; nothing here sets it back to false.
     */
    private var hasCollection: Boolean = false

    companion object {
        /**
         * Intent extra holding the product id, used in the page URL and in every request.
         */
        const val PRODUCT_ID_INTENT_ATTR : String = "PRODUCT_ID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_product_detail)

        setSupportActionBar(default_toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        EventUtil.toolBarNavigationOnClick(default_toolbar) { finish() }

        productId = intent.getStringExtra(PRODUCT_ID_INTENT_ATTR)

        // Methods called from the product page's JavaScript
        webView = WebViewUtil.getDefaultWebView(window.decorView, this, R.id.productDetailWebView, "${Const.M_HOST}/product/$productId?bottomNav=false", object : WebViewJsApi() {
            // Each bridge method passes its work to RunOnMainThread before it touches views or
            // starts requests.
            @JavascriptInterface
            public fun loadSinglePrice (size: String?) {
                RunOnMainThread { this@ProductDetailActivity.loadSinglePrice(size) }
            }
            @JavascriptInterface
            public fun renderCollectionSuccess () {
                RunOnMainThread{
                    renderHasCollection()
                }
            }
        }, false, WebChromeClient { progress ->
            pd.setProgress(progress % 100)
        })

        Glide.with(this).load("http://m.shop.example/images/l2.gif").into(product_detail_buy_btn_loding_img)
        initView()

        // Only a logged-in user gets the collection check on open; the empty callback means
        // nothing changes when the product is not collected.
        val currentUserInfo = LoginUtil.getCurrentUserInfo()
        if(currentUserInfo != null) {
            checkCollection(currentUserInfo){}
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.default_toolbar_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }


    /**
     * Asks the server whether this user has collected productId. A true answer restyles the
     * collect button, and a false answer runs nocollection. The user must be non-null.
     */
    fun checkCollection(user: User?, nocollection: () -> Unit) {
        RetrofitUtil.create(ProductService::class.java, GsonConverterFactory.create())
                .hascollection(this.productId, user!!.token)
                .enqueue(object : Callback<Boolean> {

                    override fun onResponse(call: Call<Boolean>?, response: Response<Boolean>?) {
                        // an error status has no body: neither path runs, as on failure
                        if(response!!.body() ?: return){
                            this@ProductDetailActivity.renderHasCollection()
                        }else{
                            nocollection()
                        }
                    }

                    override fun onFailure(call: Call<Boolean>?, t: Throwable?) {
                        Log.e(javaClass.simpleName, "", t)
                    }

                })
    }

    fun renderHasCollection(){
        hasCollection = true
        // hasCollection is already true before this block, so an exception while restyling leaves
        // the flag set and is only printed.
        try {
            product_detail_add_collection_text.setTextColor(resources.getColor(R.color.default_sel))
            Glide.with(this).load(R.drawable.ic_shoe_cabinet_sel).into(product_detail_add_collection_img)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    private fun initView() {
        // After login, the server is queried again. If the product is not collected, the page's
        // showSizeModel2() is run and its return value is ignored; a locally rendered collection
        // suppresses that call.
        EventUtil.click(product_detail_add_collection) {
            this.MustLogin {
                val currentUserInfo = LoginUtil.getCurrentUserInfo()
                this.checkCollection(currentUserInfo) {
                    if (!hasCollection) {
                        webView!!.evaluateJavascript("showSizeModel2()") { s: String? -> }
                    }
                }
            }
        }
        EventUtil.click(product_detail_buy_btn) {
            // Example: with size "42" selected and a lookup that has an offer,
            // ViewUtil.getNextIntent is tried first and the web-view activity is the fallback. If
            // has is false, the tap does nothing.
            if (selectSinglePriceSize == "") {
                ToastUtil.SHORT(this, "请选择尺码")
                return@click
            }
            if(tbkProSinglePrice != null && tbkProSinglePrice!!.has){
                val intent = ViewUtil.getNextIntent(tbkProSinglePrice!!.url)
                if(intent != null){
                    startActivity(intent)
                }else{
                    startActivity(ViewUtil.getWebViewActivityIntent(tbkProSinglePrice!!.url))
                }
            }
        }

        // The response body may be null on an error status. It is stored either way, and the
        // sizeless lookup starts, which sets the buy button to its loading state.
        RetrofitUtil.create(ProductService::class.java, GsonConverterFactory.create())
                .infoByID(productId, true)
                .enqueue(object : Callback<Product> {

                    override fun onResponse(call: Call<Product>?, response: Response<Product>?) {
                        product = response!!.body()
                        loadSinglePrice("")
                    }

                    override fun onFailure(call: Call<Product>?, t: Throwable?) {
                        Log.e(javaClass.simpleName, "", t)
                    }

                })
    }

    fun loadSinglePrice (sizeNullable: String?) {
        // The loading image replaces the button text until a response arrives; on failure it stays
        // visible.
        product_detail_buy_btn_loding_img.visibility = View.VISIBLE
        product_detail_buy_btn_text.visibility = View.GONE
        val size = sizeNullable ?: ""
        selectSinglePriceSize = size
        try {
            RetrofitUtil.create(TbkproService::class.java, GsonConverterFactory.create())
                    .single(product!!.pid, size)
                    .enqueue(object : Callback<TbkproService.TbkproSingleModel> {
                        override fun onResponse(call: Call<TbkproService.TbkproSingleModel>?, response: Response<TbkproService.TbkproSingleModel>?) {
                            val tbkpro = response!!.body()
                            product_detail_buy_btn_loding_img.visibility = View.GONE
                            // A missing body is treated like no offer: plain label and the
                            // disabled colour.
                            if (tbkpro == null || !tbkpro.has) {
                                product_detail_buy_btn_text.text = "去购买"
                                product_detail_buy_btn.setBackgroundColor(resources.getColor(R.color.buy_btn_disable))
                                product_detail_buy_btn_text.visibility = View.VISIBLE
                            } else {
                                // Example: a price of 199.5 shows "¥199.5 去购买".
                                product_detail_buy_btn_text.text = "¥" + tbkpro.price + " 去购买"
                                product_detail_buy_btn_text.visibility = View.VISIBLE
                            }
                            this@ProductDetailActivity.tbkProSinglePrice = tbkpro

                            try {
                                if (size == "") {
                                    // Only the sizeless price feeds the share title. It is rounded
                                    // half-up to whole units, so 199.5 becomes "200". A null price
                                    // or body is ignored, which leaves it "" and drops the price
                                    // from the title.
                                    noSizeSinglePrice = tbkpro!!.price!!.setScale(0, BigDecimal.ROUND_HALF_UP).toString()
                                }
                            } catch (ignore: Exception) {
                            }

                        }

                        override fun onFailure(call: Call<TbkproService.TbkproSingleModel>?, t: Throwable?) {
                            Log.e(javaClass.simpleName, "loadSinglePrice onFailure", t)
                        }
                    })
        } catch (e: Exception) {
            Log.e("加载singlePrice错误", "loadSinglePrice catch", e)
        }
    }

    /**
     * Example title: product name, " 快传真货频道", then "¥200元起" when a sizeless price is known. The
     * cover is the first image with a 100-wide thumbnail suffix.
     */
    override fun defaultShareEntity(): ShareEntity? {
        return ShareEntity(
                //标题
                "${product!!.nameStr}  快传真货频道" + if (noSizeSinglePrice == "") "" else "¥$noSizeSinglePrice"+"元起",
                //摘要
                "${product!!.brand}  ${product!!.listPrice}",
                //链接
                "http://www.shop.example/product/${product!!.id}",
                //封面图片链接
                UrlUtil.formatChinese(product!!.images!![0]) + "?imageView2/2/w/100")
    }

    override fun onResume() {
        super.onResume()
        // Page tracking starts and ends under the same name in onResume and onPause, so every
        // start is paired with an end.
        MobclickAgent.onPageStart("产品详情")
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("产品详情")
        MobclickAgent.onPause(this)
    }

}
