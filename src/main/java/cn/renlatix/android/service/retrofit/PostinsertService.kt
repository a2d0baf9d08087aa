/*
 * Retrofit calls for the postinsert recommendation endpoint; the overload with page adds paging,
 * while the shorter one sends only q.
 */
package cn.renlatix.android.service.retrofit

import cn.renlatix.android.model.Postinsert

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface PostinsertService {
    @GET("/recommend/postinsert?type=m")
    fun get(@Query("q") q:Int) : Call<Postinsert>

    @GET("/recommend/postinsert?type=m")
    fun get(@Query("q") q:Int, @Query("page") page:Int) : Call<Postinsert>
}
