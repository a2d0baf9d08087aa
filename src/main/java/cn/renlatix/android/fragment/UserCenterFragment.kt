/*
 * Shows the logged-in user's profile. It loads the avatar and name, wires each entry button to
 * open an in-app page built from Const.M_HOST plus a path, and fetches two counts from
 * FPCommentService in the background. Each count callback writes into the view captured in
 * onViewCreated. A logged-in user must exist before the view is created. onResume and onPause
 * bracket the page for Umeng analytics under the same page name.
 */
package cn.renlatix.android.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import cn.renlatix.android.R
import cn.renlatix.android.Module.GlideApp
import cn.renlatix.android.service.retrofit.FPCommentService
import cn.renlatix.android.util.Const
import cn.renlatix.android.util.EventUtil
import cn.renlatix.android.util.LoginUtil
import cn.renlatix.android.util.RetrofitUtil
import cn.renlatix.android.util.ViewUtil

import com.alibaba.fastjson.JSON
import com.umeng.analytics.MobclickAgent

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserCenterFragment:Fragment(){

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_user_center,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The user must already be logged in here, because the null assertion throws otherwise.
        // UserFragment swaps this fragment in only after LoginUtil.hasLogin() returns true.
        val user= LoginUtil.getCurrentUserInfo()!!
        // The whitesmoke color fills the avatar view until Glide finishes loading, and it stays
        // there if loading yields nothing.
        GlideApp.with(this)
                .load(user.headImg)
                .placeholder(R.color.whitesmoke)
                .into(view.findViewById<ImageView>(R.id.headimg))
        view.findViewById<TextView>(R.id.name).text=user.userName
        // Logout is handed to LoginUtil, and this handler changes nothing on screen itself.
        EventUtil.click(view.findViewById(R.id.gologoutbtn)){
            LoginUtil.logout()
        }
        EventUtil.click(view.findViewById(R.id.gopinglun)){
            // The comment and reply paths end in the user id. For example, id 42 gives M_HOST +
            // "/user/comment/42". The other entries use fixed paths.
            startActivity(ViewUtil.getNextIntent(Const.M_HOST+"/user/comment/"+user.id))
        }
        EventUtil.click(view.findViewById(R.id.gohuifu)){
            startActivity(ViewUtil.getNextIntent(Const.M_HOST+"/user/reply/"+user.id))
        }
        EventUtil.click(view.findViewById(R.id.gofgpwd)){
            startActivity(ViewUtil.getNextIntent(Const.M_HOST+"/user/fpwd/1"))
        }
        EventUtil.click(view.findViewById(R.id.goxiegui)){
            startActivity(ViewUtil.getNextIntent(Const.M_HOST+"/collections"))
        }
        EventUtil.click(view.findViewById(R.id.gopingce)){
            startActivity(ViewUtil.getNextIntent(Const.M_HOST+"/user/c/evaluate"))
        }
        EventUtil.click(view.findViewById(R.id.gozixun)){
            startActivity(ViewUtil.getNextIntent(Const.M_HOST+"/user/c/infomation"))
        }

        // The body is parsed as a JSON object, and its totalRow value is shown as text. For
        // example, {"totalRow":5} shows "5". If the key is absent, get returns null and the text
        // becomes "null". A network failure or a non-2xx response shows "0".
        RetrofitUtil.create(FPCommentService::class.java)
                .myreplycount(user.id!!).enqueue(object : Callback<String>{
                    override fun onFailure(call: Call<String>?, t: Throwable?) {
                        Log.e(javaClass.simpleName,"",t)
                        view.findViewById<TextView>(R.id.myreplycount).text="0"
                    }
                    override fun onResponse(call: Call<String>?, response: Response<String>?) {
                        if(response!!.isSuccessful){
                            view.findViewById<TextView>(R.id.myreplycount).text=JSON.parseObject(response.body(), Map::class.java)["totalRow"].toString()
                        }
                        else{
                            view.findViewById<TextView>(R.id.myreplycount).text="0"
                        }
                    }
                })

        // This repeats the request and parsing above for the second count, writing the result into
        // the replyforme view.
        RetrofitUtil.create(FPCommentService::class.java)
                .replyformecount(user.id!!).enqueue(object : Callback<String>{
                    override fun onFailure(call: Call<String>?, t: Throwable?) {
                        Log.e(javaClass.simpleName,"",t)
                        view.findViewById<TextView>(R.id.replyforme).text="0"
                    }
                    override fun onResponse(call: Call<String>?, response: Response<String>?) {
                        if(response!!.isSuccessful){
                            view.findViewById<TextView>(R.id.replyforme).text=JSON.parseObject(response.body(), Map::class.java)["totalRow"].toString()
                        }
                        else{
                            view.findViewById<TextView>(R.id.replyforme).text="0"
                        }
                    }
                })

        // Only "renlatix" accounts get the password entry
        if(LoginUtil.getCurrentUserInfo()!!.accountType!="renlatix"){
            view.findViewById<View>(R.id.gofgpwd).visibility=View.GONE
        }
    }

    /**
     * The page name must match the one passed to onPageEnd in onPause so that analytics pairs the
     * start with the end.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("用户中心")
        MobclickAgent.onResume(context)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("用户中心")
        MobclickAgent.onPause(context)
    }



}
