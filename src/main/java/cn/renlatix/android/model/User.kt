/*
 * Mutable user account record; every field is nullable and starts null, userType included.
 */
package cn.renlatix.android.model

class User {
    var id: String? = null
    var token: String? = null
    var userName: String? = null
    var userType: Int? = null
    var phone: String? = null
    var headImg: String? = null
    var login: String? = null
    var accountType:String? = null
}
