/*
 * Mutable related-product record that listResult2ProductRel fills; rels can hold a nested list of
 * further ProductRel entries.
 */
package cn.renlatix.android.model

class ProductRel {
    var img: String? = null
    var listprice: String? = null
    var pid: String? = null
    var releasedate: String? = null
    var cid: String? = null
    var id: String? = null
    var tbPriceStr: String? = null
    var name: String? = null
    var singleSalePrice: String? = null
    var gender: String? = null
    var rels: List<ProductRel>? = null
    var saleLogos: List<ProductSaleLogo>? = null
}
