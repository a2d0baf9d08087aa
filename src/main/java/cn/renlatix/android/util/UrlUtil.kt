/*
 * URL-encodes each run of characters in the range U+4E00–U+9FA5 and leaves every other character
 * as it is. It returns null when img is null or any step throws.
 */
package cn.renlatix.android.util

import java.net.URLEncoder

class UrlUtil {

  companion object {
    fun formatChinese(img: String?): String? {
      try {
        var nimg_bak = img
        var rimg = img!!.replace("[^\\u4e00-\\u9fa5]".toRegex(), " ").split(" ".toRegex(), 0).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (str in rimg) {
          if (!str.isEmpty()) nimg_bak = str.toRegex().replace(nimg_bak!!, URLEncoder.encode(str))
        }
        return nimg_bak
      } catch (e: Exception) {
        return null;
      }
    }
  }

}
