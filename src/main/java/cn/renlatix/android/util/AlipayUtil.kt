/*
 * Starts an Alipay payment from a BaseActivity through the RxTools Alipay module. It builds the
 * order model from the trade number, amount, name and detail, then maps the module's success and
 * error callbacks onto the two caller lambdas.
 */
package cn.renlatix.android.util

import cn.renlatix.android.activity.BaseActivity
import com.vondear.rxtools.interfaces.OnSuccessAndErrorListener
import com.vondear.rxtools.module.alipay.AliPayModel
import com.vondear.rxtools.module.alipay.AliPayTools

class AlipayUtil {
    companion object {
        public fun alipay(activity: BaseActivity,
            tradeNo: String,
            money: String,
            name: String,
            detail: String,
            success: () -> Unit,
            error: () -> Unit) {
            AliPayTools.aliPay(activity, Const.ALIPAY_APP_ID, false, Const.ALIPAY_RSA_PRIVATE,
                    AliPayModel(tradeNo,
                    money,
                    name,
                    detail),
                object : OnSuccessAndErrorListener {
                    // The result message is dropped, so callers learn only which outcome happened.
                    override fun onSuccess(message: String?) {
                        success()
                    }

                    override fun onError(message: String?) {
                        error()
                    }
                })
        }
    }
}
