/*
 * Routes an incoming deep-link URI to the matching screen or SDK call, then closes itself.
 * onCreate hands off to doParseUri, which sorts the intent's data into a HOST_TYPE, calls one go*
 * method and then finish. Several go* methods retarget the activity's own incoming intent with
 * setClass, so its data and extras travel on to the next screen; the others build a fresh Intent.
 * onActivityResult passes results to the Alibaba auth CallbackContext.
 */
package cn.renlatix.android.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import cn.renlatix.android.util.Const
import cn.renlatix.android.util.WXApiUtil

import com.ali.auth.third.ui.context.CallbackContext
import com.alibaba.baichuan.android.trade.AlibcTrade
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback
import com.alibaba.baichuan.android.trade.model.AlibcShowParams
import com.alibaba.baichuan.android.trade.model.OpenType
import com.alibaba.baichuan.android.trade.page.AlibcDetailPage
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult
import com.tencent.mm.opensdk.modelmsg.SendAuth

class SchemeActivity : AppCompatActivity() {

    companion object {
        const val SCHEME_ATTR = "renlatix://"

        const val TAOBAO_ITEM_DETAIL_HOST_ATTR = "taobaoitem"
        const val TMALL_ITEM_DETAIL_HOST_ATTR = "tmallitem"
        const val TAOBAO_ITEM_DETAIL_ATTR = SCHEME_ATTR + TAOBAO_ITEM_DETAIL_HOST_ATTR + "/"
        const val WEBVIEW_ATTR = "web"
        const val LOGIN_ATTR = "login"
        const val REGISTER_ATTR = "register"
        const val WXLOGIN_ATTR = "weixinlogin"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        doParseUri()
    }

    enum class HOST_TYPE {
        WEB, LOGIN, TAOBAO_ITEM, TMALL_ITEM, FP_PRODUCT, LOGIN_WX, FP_REVIEW_DETAIL, PRODUCT_CONTRAST, REGISTER
    }

    fun doParseUri() {
        val uri = intent.data

        // WEB is the fallback, so a URI that matches no rule below opens the web view with its
        // path.
        var hostType = HOST_TYPE.WEB

        // Later matches take precedence over earlier ones
        if (uri.toString().contains(".renlatix.cn" + Const.CHECK_PRODUCT_DETAIL_ATTR) && uri.path.split(Const.CHECK_PRODUCT_DETAIL_ATTR).size == 2) {
            // Splitting the path on the marker gives exactly two parts only when the marker occurs
            // once, which makes part [1] in goProduct the text after it.
            hostType = if (uri.toString().contains("m.renlatix.cn/product/contrast/")) HOST_TYPE.PRODUCT_CONTRAST else HOST_TYPE.FP_PRODUCT
        }

        if (uri.toString().contains(".renlatix.cn" + Const.CHECK_REVIEW_DETAIL_ATTR) && uri.path.split(Const.CHECK_REVIEW_DETAIL_ATTR).size == 2) {
            hostType = HOST_TYPE.FP_REVIEW_DETAIL
        }

        // Tmall hosts also map to TAOBAO_ITEM, and both go to goTaoBaoItem.
        hostType = if (uri.host.toLowerCase() == TAOBAO_ITEM_DETAIL_HOST_ATTR || uri.host.toLowerCase() == TMALL_ITEM_DETAIL_HOST_ATTR) HOST_TYPE.TAOBAO_ITEM else hostType
        hostType = if (uri.host == LOGIN_ATTR) HOST_TYPE.LOGIN else hostType
        hostType = if (uri.host == REGISTER_ATTR) HOST_TYPE.REGISTER else hostType
        hostType = if (uri.host.toLowerCase() == WEBVIEW_ATTR) HOST_TYPE.WEB else hostType
        hostType = if (uri.toString() == SCHEME_ATTR + WXLOGIN_ATTR) HOST_TYPE.LOGIN_WX else hostType

        when (hostType) {
            HOST_TYPE.WEB -> goWebView(uri)
            HOST_TYPE.TAOBAO_ITEM, HOST_TYPE.TMALL_ITEM -> goTaoBaoItem(uri)
            HOST_TYPE.FP_PRODUCT -> goProduct(uri)
            HOST_TYPE.LOGIN -> goLogin()
            HOST_TYPE.REGISTER -> goRegister()
            HOST_TYPE.LOGIN_WX -> goWXLogin()
            HOST_TYPE.FP_REVIEW_DETAIL -> goReviewDetail(uri)
            HOST_TYPE.PRODUCT_CONTRAST -> goProductContrast(uri)

        }

        finish()
    }

    private fun goProductContrast(uri: Uri) {
        intent.setClass(this, ProductContrastActivity::class.java)
        intent.putExtra(ProductContrastActivity.EXTRA_URL, uri.toString().replace(SCHEME_ATTR, "http://"))
        startActivity(intent)
    }

    fun goReviewDetail(uri: Uri) {
        intent.setClass(this, ReviewDetailActivity::class.java)
        // Safe to index [1] because doParseUri picks this type only when the split yields two
        // parts.
        intent.putExtra(ReviewDetailActivity.REVIEW_ID_ATTR, uri.path.split(Const.CHECK_REVIEW_DETAIL_ATTR)[1])
        startActivity(intent)
    }

    fun goWXLogin() {
        val wxReq = SendAuth.Req()
        wxReq.scope = WXApiUtil.WEIXIN_LOGIN_SCOPE
        // The state carries the request time in milliseconds, so each auth request gets its own
        // value.
        wxReq.state = System.currentTimeMillis().toString()
        // The !! throws if WXApiUtil.api has not been set before a WeChat login link arrives.
        WXApiUtil.api!!.sendReq(wxReq)
    }

    fun goWebView(uri: Uri) {
        val intent = Intent()
        intent.setClass(this, WebViewActivity::class.java)
        // Drops the leading slash, e.g. path /abc becomes abc; a null or empty path would throw
        // here.
        val path = uri.path.substring(1)
        intent.putExtra("url", path)
        startActivity(intent)
    }

    fun goRegister() {
        val intent = Intent()
        intent.setClass(this, RegisterActivity::class.java)
        startActivity(intent)
    }

    fun goLogin() {
        val intent = Intent()
        intent.setClass(this, LoginActivity::class.java)
        startActivity(intent)
    }

    fun goProduct(uri: Uri) {
        // The incoming intent is reused, so the original URI stays attached as its data.
        intent.setClass(this, ProductDetailActivity::class.java)
        intent.putExtra(ProductDetailActivity.PRODUCT_ID_INTENT_ATTR, uri.path.split(Const.CHECK_PRODUCT_DETAIL_ATTR)[1])
        startActivity(intent)
    }

    fun goTaoBaoItem(uri: Uri) {
        // The item id is the first path segment: path /12345 splits into "" and "12345".
        val itemId = uri.path.split("/")[1]
        val detailPage = AlibcDetailPage(itemId)
        val exParams = HashMap<String, String>()
        exParams["isv_code"] = "appisvcode"
        // Opens the native item page; both callbacks are empty, so the trade result is ignored.
        AlibcTrade.show(this, detailPage, AlibcShowParams(OpenType.Native, false), null, exParams, object : AlibcTradeCallback {
            override fun onTradeSuccess(tradeResult: AlibcTradeResult?) {
            }

            override fun onFailure(code: Int, msg: String?) {
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Passes results to the Alibaba auth SDK so that login flows started from this activity
        // receive their outcome.
        CallbackContext.onActivityResult(requestCode, resultCode, data)
    }

}
