package cn.renlatix.android.util

object DefaultWebViewIntListener7 : (Int) -> Unit {
  override fun invoke(it: Int) {

  }
}
