// Stand-in for okhttputils (com.zhy.http.okhttp): only the members this app calls. Requests go
// through OkHttp (enqueue); callbacks are posted to the main thread, with id 0.
package com.zhy.http.okhttp

import android.os.Handler
import android.os.Looper
import com.zhy.http.okhttp.callback.Callback
import okhttp3.Call
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class OkHttpUtils {
    companion object {
        val okHttpClient = OkHttpClient()

        fun get() = RequestBuilder(false)

        fun post() = RequestBuilder(true)
    }
}

class RequestBuilder(private val post: Boolean) {
    private var url: String? = null
    private var params: Map<String, String>? = null

    fun url(url: String) = apply { this.url = url }

    fun params(params: Map<String, String>?) = apply { this.params = params }

    fun build(): RequestCall {
        val builder = Request.Builder()
        if (post) {
            val form = FormBody.Builder()
            params?.forEach { (k, v) -> form.add(k, v) }
            builder.url(url!!).post(form.build())
        } else {
            val httpUrl = HttpUrl.parse(url!!)!!.newBuilder()
            params?.forEach { (k, v) -> httpUrl.addQueryParameter(k, v) }
            builder.url(httpUrl.build())
        }
        return RequestCall(builder.build())
    }
}

class RequestCall(private val request: Request) {

    fun <T> execute(callback: Callback<T>) {
        val main = Handler(Looper.getMainLooper())
        main.post { callback.onBefore(request, 0) }
        OkHttpUtils.okHttpClient.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { callback.onError(call, e, 0) }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // Success is fixed to isSuccessful here, whereas okhttputils asks the
                    // callback's overridable validateReponse.
                    if (!response.isSuccessful) throw IOException("request failed, response code: " + response.code())
                    val result = callback.parseNetworkResponse(response, 0)
                    main.post { callback.onResponse(result, 0) }
                } catch (e: Exception) {
                    main.post { callback.onError(call, e, 0) }
                } finally {
                    response.close()
                }
            }
        })
    }
}
