/*
 * Declares the Retrofit call that fetches the banner list for the phone index page.
 */
package cn.renlatix.android.service.retrofit

import cn.renlatix.android.model.Banner

import retrofit2.Call
import retrofit2.http.GET

interface BannerService {
    @GET("/banner?type=phoneIndex")
    fun banners(): Call<ArrayList<Banner>>
}
