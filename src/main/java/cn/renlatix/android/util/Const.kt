package cn.renlatix.android.util

/**
 * Hosts and keys of the app. Runs and tests reach the hosts through the JVM's http.proxyHost /
 * http.proxyPort setting, so the names stay those that links are routed by.
 */
class Const {
    companion object {
        const val M_HOST = "http://m.renlatix.cn"
        const val API_HOST = "http://api.renlatix.cn"
        const val CHECK_PRODUCT_DETAIL_ATTR = "/product/"
        const val CHECK_REVIEW_DETAIL_ATTR = "/review/"
        const val WX_APP_ID = "YOUR_WEIXIN_APP_ID"
        const val ALIPAY_APP_ID = "YOUR_ALIPAY_APP_ID"
        const val ALIPAY_RSA_PRIVATE = "YOUR_ALIPAY_RSA_PRIVATE"
    }
}
