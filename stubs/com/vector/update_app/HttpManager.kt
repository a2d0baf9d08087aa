// Stand-in for update-app (com.vector.update_app.HttpManager): only the members this app calls.
// Serializable, because the UpdateAppBean that carries it travels in a Bundle.
package com.vector.update_app

import java.io.File
import java.io.Serializable

interface HttpManager : Serializable {

    fun asyncGet(url: String, params: MutableMap<String, String>, callBack: Callback)

    fun asyncPost(url: String, params: MutableMap<String, String>, callBack: Callback)

    fun download(url: String, path: String, fileName: String, callback: FileCallback)

    interface Callback {
        fun onResponse(result: String?)

        fun onError(error: String?)
    }

    interface FileCallback {
        fun onProgress(progress: Float, total: Long)

        fun onBefore()

        fun onResponse(file: File?)

        fun onError(error: String?)
    }
}
