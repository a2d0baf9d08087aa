/*
 * Retrofit call that looks up a single item by pid and size and maps the response into
 * TbkproSingleModel.
 */
package cn.renlatix.android.service.retrofit

import java.math.BigDecimal

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface TbkproService {

    class TbkproSingleModel{
        /**
         * has defaults to false, and every other field stays null when the response leaves it out.
         */
        var has: Boolean = false
        var price: BigDecimal?=null
        var numiid: String?=null
        var img: String?=null
        var title: String?=null
        var url: String?=null
        var type: String?=null
    }
    @GET("/tbkpro/single")
    fun single(@Query("pid") pid: String?,@Query("size") size: String?): Call<TbkproSingleModel>
}
