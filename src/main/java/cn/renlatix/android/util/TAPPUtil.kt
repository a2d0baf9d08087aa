/*
 * Reports whether WeChat is installed through WXApiUtil.api, which must be set first.
 */
package cn.renlatix.android.util

class TAPPUtil {
   companion object{
        public fun installWxApp(): Boolean {
            return WXApiUtil.api!!.isWXAppInstalled()
        }

    }
}
