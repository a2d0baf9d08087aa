/*
 * Retrofit calls that query the user's reply endpoints with count and page fixed at 1, returning
 * the raw response text.
 */
package cn.renlatix.android.service.retrofit

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface FPCommentService {

    @GET("/comment/myreply?count=1&page=1")
    fun myreplycount(@Query("user") user: String): Call<String>


    @GET("/comment/replyforme?count=1&page=1")
    fun replyformecount(@Query("user") user: String): Call<String>



}
