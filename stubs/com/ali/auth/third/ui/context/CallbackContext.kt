// Stand-in for the Alibaba login SDK (com.ali.auth.third.ui.context.CallbackContext): only the
// members this app calls. The stand-in login has no activity result to take.
package com.ali.auth.third.ui.context

import android.content.Intent

object CallbackContext {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
}
