/*
 * Shows a toast with the given message, using the long or short standard duration.
 */
package cn.renlatix.android.util

import android.content.Context
import android.widget.Toast

class ToastUtil {
  companion object {
    fun LONG(context: Context?, msg: String?) {
      Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }

    fun SHORT(context: Context?, msg: String?) {
      Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
  }
}
