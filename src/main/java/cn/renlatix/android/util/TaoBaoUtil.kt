/*
 * Opens the Alibaba Baichuan Taobao login screen and, once the user signs in, trades that Taobao
 * session for the app's own User through a Retrofit call. The path runs from showLogin's onSuccess
 * to a TaobaoSessionModel, then infoByTaobaoSession, then LoginUtil.flushToken, and only after
 * that to onLoginSuccess. Failure at any stage ends in onLoginError. callBack must be non-null,
 * because every outcome dereferences it with !!.
 */
package cn.renlatix.android.util

import android.content.Context
import cn.renlatix.android.model.User
import cn.renlatix.android.service.retrofit.UserService
import com.alibaba.baichuan.trade.biz.login.AlibcLogin
import com.alibaba.baichuan.trade.biz.login.AlibcLoginCallback
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.converter.gson.GsonConverterFactory

class TaoBaoUtil {
  interface CallBack {
    fun onLoginSuccess()
    fun onLoginError(code: Int, msg: String?)
  }

  companion object {
    fun login(context: Context?, callBack: CallBack?) {
      AlibcLogin.getInstance().showLogin(object : AlibcLoginCallback {
        override fun onSuccess(code: Int) {
          val tsession = AlibcLogin.getInstance().session
          val taobaoUser = TaobaoSessionModel(tsession.openId, tsession.nick, tsession.avatarUrl)
          val gsonFactory = GsonConverterFactory.create();
          val service = RetrofitUtil.getDefaultInstance(gsonFactory).create(UserService::class.java)

          service.infoByTaobaoSession(taobaoUser).enqueue(object : Callback<User> {
            override fun onFailure(call: Call<User>?, t: Throwable?) {
              // Transport or conversion failures use code -1, which keeps them apart from HTTP
              // status codes.
              callBack!!.onLoginError(-1, t?.message)
            }

            override fun onResponse(call: Call<User>?, response: Response<User>?) {
              // Retrofit gives a null body for non-2xx replies, so those are reported with their
              // HTTP code and message. Success is signalled only after flushToken's callback runs.
              val user = response!!.body() ?: return callBack!!.onLoginError(response.code(), response.message())
              LoginUtil.flushToken(user.id, fun() {
                callBack!!.onLoginSuccess()
              })
            }
          })
          // The Baichuan session is logged out right after the request is enqueued, without
          // waiting for the reply. The request does not depend on the session, because its values
          // were already copied into taobaoUser.
          AlibcLogin.getInstance().logout(object : AlibcLoginCallback {
            override fun onSuccess(code: Int) {
            }

            override fun onFailure(code: Int, msg: String?) {
            }
          })
        }

        override fun onFailure(code: Int, msg: String?) {
          callBack!!.onLoginError(code, msg)
        }
      })
    }
  }

  /**
   * Request payload for infoByTaobaoSession. The openId argument is exposed under the property
   * name openid.
   */
  class TaobaoSessionModel(openId: String, val name: String, val headImg: String) {
    val openid: String = openId
  }
}
