/*
 * Wraps the WeChat open SDK handle and a two-step OAuth exchange. init creates the shared api
 * handle, and registers the app id only when WeChat is installed. getAccessToken trades an
 * authorization code for an AccessTokenModel over Retrofit, and getUnionID chains that token into
 * a user-info request. Both network methods are asynchronous and report once through their
 * callback. They pass null on transport failure, on any non-200 status or when no token is
 * obtained.
 */
package cn.renlatix.android.util

import android.content.Context
import android.util.Log
import cn.renlatix.android.service.retrofit.WeixinApiService
import cn.renlatix.android.service.retrofit.WeixinApiService.AccessTokenModel
import cn.renlatix.android.service.retrofit.WeixinApiService.WeiXinUserModel
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WXApiUtil {

  companion object {
    val WEIXIN_LOGIN_SCOPE = "snsapi_userinfo"
    /**
     * Null until init runs, so reading it earlier yields null.
     */
    var api: IWXAPI? = null

    fun init(context: Context) {
      api = WXAPIFactory.createWXAPI(context, Const.WX_APP_ID)
      // When WeChat is absent, registration is skipped, but api still holds the created handle.
      if (this.api!!.isWXAppInstalled) {
        val result = this.api!!.registerApp(Const.WX_APP_ID)
        Log.e("注册微信是否成功:", "" + result)
      }
    }

    fun getAccessToken(code: String, callback: (accessTokenModel: AccessTokenModel?) -> Unit) {
      val api = WeixinApiService.create()
      val call = api.getAccessToken(code)
      call.enqueue(object : Callback<AccessTokenModel> {
        override fun onFailure(call: Call<AccessTokenModel>?, t: Throwable?) {
          Log.e(this.javaClass.simpleName, "", t)
          callback(null)
        }

        override fun onResponse(call: Call<AccessTokenModel>?, response: Response<AccessTokenModel>?) {
          // Any status other than 200, including other 2xx codes, yields null, and a 200 without a
          // body also passes null.
          callback(if (response!!.code() == 200) response.body() else null)
        }

      })
    }

    fun getUnionID(code: String, callback: (weiXinUserModel: WeiXinUserModel?) -> Unit) {
      WXApiUtil.getAccessToken(code) { accessTokenModel: AccessTokenModel? ->
        if (accessTokenModel == null) return@getAccessToken callback(null)
        val api = WeixinApiService.create()
        // The user-info request needs both the token and the openid returned by the first call.
        val call = api.getUserInfo(accessTokenModel!!.access_token, accessTokenModel.openid)
        call.enqueue(object : Callback<WeiXinUserModel> {
          override fun onFailure(call: Call<WeiXinUserModel>?, t: Throwable?) {
            Log.e(this.javaClass.simpleName, "", t)
            callback(null)
          }

          override fun onResponse(call: Call<WeiXinUserModel>?, response: Response<WeiXinUserModel>?) {
            callback(if (response!!.code() == 200) response.body() else null)
          }

        })
      }
    }

  }
}
