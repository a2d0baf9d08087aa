/*
 * Key/value node whose values list of child keys starts empty, not null.
 */
package cn.renlatix.android.model

class ProductKey {
    var id: String? = null
    var name: String? = null
    var value: String? = null
    var values: ArrayList<ProductKey> = ArrayList()
}
