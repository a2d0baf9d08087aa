/*
 * Mutable review record with two derived read-only properties computed from its nullable image and
 * isXiexun fields.
 */
package cn.renlatix.android.model

class Review {
    enum class Type {
        renlatix,
        other
    }

    var id: String? = null
    var praiseCount: Long? = null
    var postName: String? = null
    var readCount: Long? = null
    var image: String? = null
    var commentCount: String? = null
    var phoneImage: String? = null
    var description: String? = null
    var postDate: String? = null
    var userName: String? = null
    var postTitle: String? = null
    var isXiexun: Boolean? = null
    var type: Type? = null
    var userImg: String? = null
    var redirect: String? = null

    val phoneImg: String get() {
        var phoneImg = phoneImage ?: image!!
        // protocol-relative URLs get an explicit scheme
        if (phoneImg.startsWith("//")) {
            phoneImg = "http:" + phoneImg
        }
        return phoneImg
    }

    /**
     * True only when isXiexun is true and phoneImage equals image, with two nulls counting as
     * equal; throws if isXiexun is null.
     */
    val isXiexunRow: Boolean get() {
        return !(!this.isXiexun!! || phoneImage != image)
    }
}
