/*
 * Retrofit call that fetches the search query list, asking for a count of 100.
 */
package cn.renlatix.android.service.retrofit

import retrofit2.Call
import retrofit2.http.GET

interface SearchService {

    @GET("/searchquery?count=100")
    fun searchquery(): Call<List<String>>

}
