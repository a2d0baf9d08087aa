/*
 * Retrofit calls that post a review comment, check and add praise on a review, and list or fetch
 * posts from the wordpress endpoints.
 */
package cn.renlatix.android.service.retrofit

import cn.renlatix.android.model.Review

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ReviewService {

    /**
     * Content and token travel in the query string even though this is a POST with no body.
     */
    @POST("/comment/review")
    fun doComment(@Query("content") content: String?
                  , @Query("token") token: String?): Call<String>

    @GET("/praise/haspraise")
    fun checkPraise(@Query("object") reviewId: String?
                    , @Query("token") userToken: String?): Call<Boolean>

    @GET("/praise/review")
    fun praise(@Query("id") reviewId: String?
               , @Query("token") userToken: String?): Call<String>


    @GET("/wordpress/post/list")
    fun list(@Query("count") count: Int
             , @Query("page") page: Int
             , @Query("classification") classification: String
             , @Query("tag") tag: String): Call<ArrayList<Review>>

    /**
     * The id is substituted into the path, so id 7 requests /wordpress/post/7.
     */
    @GET("/wordpress/post/{id}")
    fun info(@Path("id") id: String): Call<Review>
}
