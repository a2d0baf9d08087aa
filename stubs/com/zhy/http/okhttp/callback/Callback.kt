// Stand-in for okhttputils' callbacks (Callback, StringCallback, FileCallBack): only the members
// this app calls.
package com.zhy.http.okhttp.callback

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream

abstract class Callback<T> {

    open fun onBefore(request: Request?, id: Int) {}

    open fun inProgress(progress: Float, total: Long, id: Int) {}

    /** Runs on OkHttp's thread. */
    abstract fun parseNetworkResponse(response: Response, id: Int): T

    abstract fun onError(call: Call?, e: Exception?, id: Int)

    abstract fun onResponse(response: T?, id: Int)
}

abstract class StringCallback : Callback<String>() {
    override fun parseNetworkResponse(response: Response, id: Int): String = response.body()!!.string()
}

/** Writes the body to destFileDir/destFileName; progress (0..1) is posted to the main thread. */
abstract class FileCallBack(private val destFileDir: String, private val destFileName: String) : Callback<File>() {

    override fun parseNetworkResponse(response: Response, id: Int): File {
        val body = response.body()!!
        val total = body.contentLength()
        val dir = File(destFileDir)
        dir.mkdirs()
        val file = File(dir, destFileName)
        val main = Handler(Looper.getMainLooper())
        val buf = ByteArray(8192)
        var sum = 0L
        body.byteStream().use { input ->
            FileOutputStream(file).use { out ->
                var len = input.read(buf)
                while (len != -1) {
                    out.write(buf, 0, len)
                    sum += len
                    val done = sum
                    main.post { inProgress(done * 1.0f / total, total, id) }
                    len = input.read(buf)
                }
            }
        }
        return file
    }
}
