package cn.renlatix.android.util

object DefaultWebViewIntListener8 : (Int) -> Unit {
  override fun invoke(it: Int) {

  }
}
