/*
 * Retrofit calls that add an object to the user's collection or check whether it is already
 * collected, keyed by type, object id and user token.
 */
package cn.renlatix.android.service.retrofit

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface CollectionService {

    @GET("/collection/add")
    fun addCollection(@Query("type") type: String
                      , @Query("id") objectId: String?
                      , @Query("token") userToken: String?): Call<String>


    /**
     * The check sends the id under the query name object, while the add call sends it as id.
     */
    @GET("/collection/hascollction")
    fun checkCollection(@Query("type") type: String
                        , @Query("object") objectId: String?
                        , @Query("token") userToken: String?): Call<Boolean>

}
