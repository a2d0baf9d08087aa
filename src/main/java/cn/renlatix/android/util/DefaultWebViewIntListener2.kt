package cn.renlatix.android.util

object DefaultWebViewIntListener2 : (Int) -> Unit {
  override fun invoke(it: Int) {

  }
}
