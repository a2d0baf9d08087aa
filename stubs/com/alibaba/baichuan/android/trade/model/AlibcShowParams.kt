// Stand-in for the Baichuan trade SDK's models (AlibcShowParams, OpenType, AlibcTaokeParams): only the members this app calls.
package com.alibaba.baichuan.android.trade.model

enum class OpenType { Native }

class AlibcShowParams(val openType: OpenType, val backBtn: Boolean)

class AlibcTaokeParams
