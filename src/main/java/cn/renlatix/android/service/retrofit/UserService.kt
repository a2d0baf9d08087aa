/*
 * Retrofit calls that sign a user in with a username and password, or fetch user info from a
 * Taobao session, a WeChat union id or a user id.
 */
package cn.renlatix.android.service.retrofit

import cn.renlatix.android.model.User
import cn.renlatix.android.util.TaoBaoUtil

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface UserService {


    /**
     * The property names username and password, not the pwd constructor parameter, name the fields
     * of the login body.
     */
    class LoginModel(username: String, pwd: String) {
        var username: String = username
        var password: String = pwd
    }

    /**
     * Returns the raw body instead of a User, so the caller parses the result.
     */
    @POST("/user/signin")
    fun login(@Body login: LoginModel): Call<ResponseBody>

    @POST("/user/tokenByTaoBaoOpenid")
    fun infoByTaobaoSession(@Body taobaoSessionModel: TaoBaoUtil.TaobaoSessionModel): Call<User>


    /**
     * infoByWxUnionId and infoByUserId share one path and differ only in which query parameters
     * they send.
     */
    @GET("/user/info")
    fun infoByWxUnionId(@Query("wxunionid") wxunionid: String?, @Query("headimgurl")headimgurl:String?,@Query("nickname") nickname:String?): Call<User>


    @GET("/user/info")
    fun infoByUserId(@Query("user") userId: String?): Call<User>

}
