// Stand-in for the Alibaba Baichuan trade SDK (com.alibaba.baichuan.android.trade: AlibcTradeSDK,
// AlibcTrade): only the members this app calls. Trade is an outside service: init lets the launch
// go on, and show records which page was requested.
package com.alibaba.baichuan.android.trade

import android.app.Activity
import android.app.Application
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback
import com.alibaba.baichuan.android.trade.model.AlibcShowParams
import com.alibaba.baichuan.android.trade.model.AlibcTaokeParams
import com.alibaba.baichuan.android.trade.page.AlibcDetailPage

object AlibcTradeSDK {
    fun asyncInit(application: Application, callback: AlibcTradeInitCallback) {
        callback.onSuccess()
    }

    fun destory() {
    }
}

object AlibcTrade {
    // the last trade page requested, for tests
    var lastPage: AlibcDetailPage? = null
        private set
    val lastItemId: String?
        get() = lastPage?.itemId

    fun show(activity: Activity, page: AlibcDetailPage, showParams: AlibcShowParams, taokeParams: AlibcTaokeParams?,
             exParams: Map<String, String>, callback: AlibcTradeCallback): Int {
        lastPage = page
        return 0
    }
}
