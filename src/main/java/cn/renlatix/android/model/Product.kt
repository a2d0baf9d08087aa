/*
 * Mutable product record that carries several field pairs differing only in case, such as
 * listPrice and listprice or releaseDate and releasedate. listResult2ProductRel copies a subset of
 * these fields into a new ProductRel.
 */
package cn.renlatix.android.model

class Product {

    enum class SaleType {
        all,
        onsale
    }

    var series: String? = null
    var releaseQ: String? = null
    var id: String? = null
    var releaseDate: String? = null
    var tbPriceStr: String? = null
    var listPrice: String? = null
    var nameStr: String? = null
    var singlePrice: String? = null
    var alias: String? = null
    var praiseCount: Long? = null
    var pid: String? = null
    var cid: String? = null

    var brand: String? = null
    var images: List<String>? = null
    var name: String? = null
    var saleprice: String? = null
    var listprice: String? = null
    var url: String? = null
    var img: String? = null
    var gender: String? = null
    var image: String? = null
    var releasedate: String? = null
    var singleSalePrice: String? = null
    var tbprice: String? = null
    var saleLogos: ArrayList<ProductSaleLogo>? = null

    /**
     * Mixes spellings when copying: img comes from image, listprice from listPrice, name from
     * nameStr and tbPriceStr from tbprice, so this object's own img, name, listprice and
     * tbPriceStr are not read.
     */
    fun listResult2ProductRel(): ProductRel {
        val r = ProductRel()
        r.gender = gender
        r.cid = cid
        r.id = id
        r.img = image
        r.listprice = listPrice
        r.name = nameStr
        r.pid = pid
        r.releasedate = releasedate
        r.singleSalePrice = singleSalePrice
        r.tbPriceStr = tbprice
        // Assigns the same list reference, so later edits to the list show through both objects.
        r.saleLogos = saleLogos

        return r
    }

}
