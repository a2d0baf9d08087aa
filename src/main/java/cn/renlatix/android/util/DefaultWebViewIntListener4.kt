package cn.renlatix.android.util

object DefaultWebViewIntListener4 : (Int) -> Unit {
  override fun invoke(it: Int) {

  }
}
