package cn.renlatix.android.util

object DefaultWebViewIntListener5 : (Int) -> Unit {
  override fun invoke(it: Int) {

  }
}
