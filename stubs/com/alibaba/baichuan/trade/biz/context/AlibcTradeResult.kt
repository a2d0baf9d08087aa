// Stand-in for the Baichuan trade SDK (AlibcTradeResult): only the members this app calls.
package com.alibaba.baichuan.trade.biz.context

class AlibcTradeResult
