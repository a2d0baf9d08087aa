/*
 * Receives WeChat SDK responses for a login request and turns an authorization code into a
 * signed-in user. onCreate hands the launching intent to the shared WXApiUtil.api, which calls
 * back onResp. An auth code goes to WXApiUtil.getUnionID, its result goes to
 * UserService.infoByWxUnionId, and the returned user id goes to LoginUtil.flushToken. Outcomes are
 * reported through one static WXLoginCallback, which should be set before login starts.
 */
package cn.renlatix.android.wxapi

import android.app.Activity
import android.os.Bundle
import android.util.Log
import cn.renlatix.android.activity.BaseActivity
import cn.renlatix.android.model.User
import cn.renlatix.android.service.retrofit.UserService
import cn.renlatix.android.util.LoginUtil
import cn.renlatix.android.util.RetrofitUtil
import cn.renlatix.android.util.WXApiUtil
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.converter.gson.GsonConverterFactory

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // WXApiUtil.api must already be initialised; otherwise the !! throws here before any
        // callback runs.
        WXApiUtil.api!!.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq) {

    }

    override fun onResp(resp: BaseResp) {
        // 错误
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            // Any non-OK errCode, such as a cancelled or denied authorization, is reported as an
            // error.
            wxLoginCallback.error()
            finish()
        } else if (resp is SendAuth.Resp) {
            try {
                val code = resp.code
                WXApiUtil.getUnionID(code) {
                    // A null result means the union id lookup produced nothing usable.
                    if (it == null) {
                        wxLoginCallback.error()
                        finish()
                        return@getUnionID
                    }
                    val providerCallback = object : Callback<User> {
                        override fun onResponse(call: Call<User>?, response: Response<User>?) {
                            val user = response!!.body()
                            // Retrofit returns a null body for unsuccessful HTTP responses, so
                            // those also count as errors.
                            if (user == null) {
                                wxLoginCallback.error()
                                this@WXEntryActivity.finish()
                                return
                            }
                            LoginUtil.flushToken(user.id) {
                                // The result is set before finish() so the calling activity
                                // receives RESULT_LOGIN_OK.
                                this@WXEntryActivity.setResult(BaseActivity.RESULT_LOGIN_OK)
                                wxLoginCallback.success()
                                this@WXEntryActivity.finish()
                            }

                        }

                        override fun onFailure(call: Call<User>?, t: Throwable?) {
                            Log.e(javaClass.simpleName, "", t)
                            wxLoginCallback.error()
                            this@WXEntryActivity.finish()
                        }

                    }
                    val factory = GsonConverterFactory.create()
                    val service = RetrofitUtil.create(UserService::class.java, factory)
                    service.infoByWxUnionId(wxunionid = it.unionid, headimgurl = it.headimgurl, nickname = it.nickname).enqueue(providerCallback)
                }
            } catch (e: Exception) {
                // Only exceptions thrown synchronously while starting the lookup reach this block.
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * This is a no-op default. Because it lives in the companion object, the most recently set
         * callback is shared by every instance.
         */
        private var wxLoginCallback: WXLoginCallback = object : WXLoginCallback {
            override fun success() {

            }

            override fun error() {

            }
        }

        fun setWxLoginCallback(callback: WXLoginCallback) {
            wxLoginCallback = callback
        }
    }

    interface WXLoginCallback {
        fun success()
        fun error()
    }
}
