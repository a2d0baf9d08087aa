/*
 * Name and image of a sale logo, held in the saleLogos lists of products.
 */
package cn.renlatix.android.model

class ProductSaleLogo {
    var name: String? = null
    var img:String? = null
}
