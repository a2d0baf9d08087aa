// Stand-in for the Baichuan trade SDK (AlibcDetailPage): only the members this app calls.
package com.alibaba.baichuan.android.trade.page

class AlibcDetailPage(val itemId: String)
