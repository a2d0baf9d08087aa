/*
 * Mutable record for an insert whose type is either an image or a product list; q and page both
 * start at 1.
 */
package cn.renlatix.android.model

class Postinsert{
    enum class Type{
        img,
        productList
    }

    var img: String? = null
    var type: Type? = null
    var url: String? = null
    var listUrl: String? = null
    var title: String? = null
    var list: ArrayList<Product>? = null
    var q: Int = 1
    var page: Int = 1
}
