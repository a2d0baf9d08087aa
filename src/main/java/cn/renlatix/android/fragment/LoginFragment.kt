/*
 * Signs a user in with a name and password, and routes the other buttons to the forgotten-password
 * and registration pages, an app-scheme URI and TaoBaoUtil login. submit changes the button label
 * to an in-progress text, which also acts as a guard against repeat taps, then posts the
 * credentials asynchronously. Every outcome passes through one local callback that restores the
 * label. On success the returned user id goes to LoginUtil.flushToken, whose completion calls
 * LoginUtil.login; on failure a toast shows the message. onResume and onPause bracket the page
 * with MobclickAgent page tracking.
 */
package cn.renlatix.android.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import cn.renlatix.android.R
import cn.renlatix.android.model.User
import cn.renlatix.android.service.retrofit.UserService
import cn.renlatix.android.util.Const
import cn.renlatix.android.util.EventUtil
import cn.renlatix.android.util.LoginUtil
import cn.renlatix.android.util.RetrofitUtil
import cn.renlatix.android.util.TaoBaoUtil
import cn.renlatix.android.util.ToastUtil
import cn.renlatix.android.util.ViewUtil
import com.alibaba.fastjson.JSON
import com.umeng.analytics.MobclickAgent
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.converter.gson.GsonConverterFactory

class LoginFragment : BaseFragment() {

    /**
     * The views are looked up in the current view on each access, which must come after
     * onCreateView has returned a view.
     */
    private val name get() = view!!.findViewById<EditText>(R.id.nameTV)
    private val pwd get() = view!!.findViewById<EditText>(R.id.pwdTV)
    private val submitText get() = view!!.findViewById<TextView>(R.id.submitTV)


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view is passed in here, so buttons are found on it directly rather than through the
        // view!! getters.
        EventUtil.click(view.findViewById(R.id.fgpwd)) {
            startActivity(ViewUtil.getNextIntent("${Const.M_HOST}/user/fpwd/1"))
        }
        EventUtil.click(view.findViewById(R.id.submitbtn)) {
            submit()
        }
        EventUtil.click(view.findViewById(R.id.goregisterbtn)) {
            startActivity(ViewUtil.getNextIntent("${Const.M_HOST}/register"))
        }
        EventUtil.click(view.findViewById(R.id.wxloginbtn)) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("renlatix://weixinlogin")))
        }
        EventUtil.click(view.findViewById(R.id.tbloginbtn)) {
            TaoBaoUtil.login(context, object : TaoBaoUtil.CallBack {
                override fun onLoginSuccess() {

                    // Unlike the password path, a TaoBao success calls LoginUtil.login directly,
                    // with no flushToken step first.
                    LoginUtil.login()
                }

                override fun onLoginError(code: Int, msg: String?) {
                }

            })
        }
    }

    fun submit() {
        // Ignore repeated taps while a login request is in flight
        if (submitText.text == "登录中...")
            return
        submitText.text = "登录中..."
        // The string is the user id on success and a display message on failure. The callback
        // always resets the label first, so the guard above lets the next tap through.
        val cb: (Boolean, String) -> Unit = { success, tk ->
            submitText.text = "登录"
            if (!success) {
                ToastUtil.SHORT(context, tk)
            } else {
                LoginUtil.flushToken(tk) {
                    LoginUtil.login()
                }
            }
        }
        // The templates turn each Editable into a String, so empty fields are sent as empty
        // strings with no local check.
        val user = UserService.LoginModel("${name.text}", "${pwd.text}")
        RetrofitUtil.create(UserService::class.java, GsonConverterFactory.create())
                .login(user)
                .enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>?, response: Response<ResponseBody>?) {
                        submitText.text = "登录"
                        if (response!!.isSuccessful) {
                            // The body is parsed with fastjson into User, and only its id is
                            // passed on. For example, an id of 42 reaches flushToken as "42".
                            val user = JSON.parseObject(response!!.body()!!.string(), User::class.java)
                            cb(true, "${user.id}")
                        } else {
                            // Error bodies are read as {"error": {"message": ...}}, and only that
                            // nested message reaches the toast; any other body shows the status
                            // message.
                            val errorMap = try { JSON.parseObject(response!!.errorBody()!!.string(), Map::class.java) } catch (e: Exception) { null }
                            val messageMap = errorMap?.get("error") as? Map<String, Any>
                            val errorstr = messageMap?.get("message") ?: response.message()
                            cb(false, "$errorstr")
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>?, t: Throwable?) {
                        Log.e(javaClass.simpleName, "submit", t)
                        // Transport failures with no HTTP response, such as no network, end here,
                        // and the exception's localized message is shown in the toast.
                        cb(false, t!!.localizedMessage)
                    }

                })
    }

    override fun dologin() {
        ToastUtil.SHORT(context, "登录成功")

    }

    override fun onPause() {
        super.onPause()
        // Page end comes before the session pause, which mirrors the start-then-resume order in
        // onResume.
        MobclickAgent.onPageEnd("登录")
        MobclickAgent.onPause(context)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("登录")
        MobclickAgent.onResume(context)
    }

}
