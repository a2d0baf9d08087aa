// Stand-in for the Baichuan trade SDK's callbacks (AlibcTradeCallback, AlibcTradeInitCallback): only the members this app calls.
package com.alibaba.baichuan.android.trade.callback

import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult

interface AlibcTradeCallback {
    fun onTradeSuccess(tradeResult: AlibcTradeResult?)

    fun onFailure(code: Int, msg: String?)
}

interface AlibcTradeInitCallback {
    fun onSuccess()

    fun onFailure(code: Int, msg: String)
}
