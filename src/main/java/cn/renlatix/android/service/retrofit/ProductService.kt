/*
 * Retrofit calls for product listing and counting, related products, collection status, lookup of
 * a single product and keyword suggestions.
 */
package cn.renlatix.android.service.retrofit

import cn.renlatix.android.model.Product
import cn.renlatix.android.model.ProductKey
import cn.renlatix.android.model.ProductRel

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ProductService {
    /**
     * Retrofit sends each element of the search array as a separate search query parameter, and it
     * sends saletype as a string.
     */
    @GET("/product/list")
    fun list(@Query("page") page: Int
             , @Query("count") count: Int
             , @Query("query") query: String?
             , @Query("search") searchs: Array<String>
             , @Query("saletype") saletype: Product.SaleType
             , @Query("order") order: String): Call<List<Product>>


    /**
     * Takes the same filters as list but has no paging or order, so the two calls can be paired to
     * page through a known total.
     */
    @GET("/product/listcount")
    fun listcount(@Query("query") query: String?
                  , @Query("search") searchs: Array<String>
                  , @Query("saletype") saletype: Product.SaleType): Call<Int>


    @GET("/product/rel")
    fun rel(@Query("token") token: String?
            , @Query("products") products: String?):Call<List<ProductRel>>


    @GET("/product/hascollection")
    fun hascollection(@Query("product") product: String?, @Query("token") token: String?): Call<Boolean>

    /**
     * infoByID and infoByPid hit the same path and differ only in whether the lookup key is sent
     * as id or pid.
     */
    @GET("/product")
    fun infoByID(@Query("id") id: String?, @Query("flushstocksize")flushstocksize:Boolean?):Call<Product>
    @GET("/product")
    fun infoByPid(@Query("pid") pid: String?, @Query("flushstocksize")flushstocksize:Boolean?):Call<Product>

    @GET("/products/keys")
    fun productKeys(@Query("query") query: String, @Query("saletype") saletype: Product.SaleType, @Query("exclude") excludes: Array<String>): Call<List<ProductKey>>
}
