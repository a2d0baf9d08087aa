// Stand-in for the Alibaba login SDK (com.ali.auth.third.core.util.Base64): only the members this
// app calls. A real Base64 decode.
package com.ali.auth.third.core.util

object Base64 {
    fun decode(str: String): ByteArray = android.util.Base64.decode(str, android.util.Base64.DEFAULT)
}
