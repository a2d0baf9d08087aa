/*
 * Retrofit client for the WeChat OAuth flow. getAccessToken exchanges an authorization code for an
 * access token and an openid, and getUserInfo uses those two values to fetch the user's profile.
 * The calls must run in that order, because the second one needs the results of the first. create
 * builds the service against the configured host, using a Gson converter for the response models.
 */
package cn.renlatix.android.service.retrofit

import cn.renlatix.android.util.RetrofitUtil

import retrofit2.Call
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * weixin api https://api.weixin.qq.com.
 */
interface WeixinApiService {

    @GET("/sns/oauth2/access_token?appid=YOUR_WEIXIN_APP_ID&secret=YOUR_WEIXIN_APP_SECRET&grant_type=authorization_code")
    fun getAccessToken(@Query("code") code: String): Call<AccessTokenModel>

    @GET("/sns/userinfo")
    fun getUserInfo(@Query("access_token") accessToken: String?, @Query("openid") openid: String?): Call<WeiXinUserModel>

    class AccessTokenModel {
        var access_token: String? = null
        var openid: String? = null
    }

    class WeiXinUserModel {
        var openid: String? = null
        var nickname: String? = null
        var headimgurl: String? = null
        var unionid: String? = null
    }

    companion object {

        /**
         * The system property weixin.api.host overrides the default host, and it is read once when
         * the companion object is initialised.
         */
        val WEIXIN_API_HOST = System.getProperty("weixin.api.host", "https://api.weixin.qq.com")
        /**
         * 创建
         */
        fun create(): WeixinApiService {
            var factory = GsonConverterFactory.create()
            return RetrofitUtil.create(WEIXIN_API_HOST, WeixinApiService::class.java, factory)
        }
    }
}
