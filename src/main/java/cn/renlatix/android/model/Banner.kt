/*
 * Mutable banner record whose fields are all nullable and start null.
 */
package cn.renlatix.android.model

class Banner{
    var title:String? = null
    var desc:String? = null
    var img:String? = null
    var type:String? = null
    var url:String? = null
}
