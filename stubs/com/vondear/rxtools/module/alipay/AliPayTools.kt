// Stand-in for RxTools' Alipay module (AliPayModel, AliPayTools): only the members this app calls.
// Alipay is a billing service: the stand-in answers unpaid (onError); only a test sets testPaid.
package com.vondear.rxtools.module.alipay

import android.app.Activity
import com.vondear.rxtools.interfaces.OnSuccessAndErrorListener

class AliPayModel(val outTradeNo: String, val money: String, val name: String, val detail: String)

object AliPayTools {
    // set only by a test's own call
    @JvmStatic
    var testPaid = false

    fun aliPay(activity: Activity, appid: String, isRsa2: Boolean, alipayRsaPrivate: String,
               aliPayModel: AliPayModel, onRxHttp: OnSuccessAndErrorListener) {
        if (testPaid) onRxHttp.onSuccess("paid") else onRxHttp.onError("unpaid")
    }
}
