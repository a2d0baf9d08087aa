/*
 * Keeps the logged-in user as one line of Gson JSON in a file under FileUtil.localePath, and a
 * readable non-empty file counts as logged in. flushToken fetches the user again by id through the
 * Retrofit UserService and overwrites the file on success. login and logout walk the RxTools
 * activity stack and call dologin or dologout on each activity; every activity in the stack must
 * be a BaseActivity, or the cast throws. logout deletes the file first, so later hasLogin calls
 * return false.
 */
package cn.renlatix.android.util

import android.util.Log
import cn.renlatix.android.activity.BaseActivity
import cn.renlatix.android.model.User
import cn.renlatix.android.service.retrofit.UserService
import com.google.gson.GsonBuilder
import com.vondear.rxtools.RxActivityTool
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.converter.gson.GsonConverterFactory

class LoginUtil {
    companion object {
        /**
         * Creates the file empty when it is missing, so readers and writers can open it without a
         * not-found check.
         */
        private fun getUserInfoFile() : File {
            val file = File(FileUtil.localePath + "/userinfo")
            if (!file.exists()) {
                Log.e("路径", file.absolutePath + "")
                Log.e("是否创建成功", file.createNewFile().toString() + "")
            }
            return file
        }

        public fun hasLogin() : Boolean {
            return getCurrentUserInfo() != null
        }

        public fun logout() {
            getUserInfoFile().delete()
            for(act in RxActivityTool.getActivityStack()!!){
                var activity  = act as BaseActivity
                activity.dologout()
            }
        }

        public fun login() {
            for(act in RxActivityTool.getActivityStack()!!){
                var activity  = act as BaseActivity
                activity.dologin()
            }
        }

        /**
         * The callback runs only after a successful response has been stored; network failures are
         * only logged and never reach the callback.
         */
        public fun flushToken(userId:String?,callback: () -> Unit) {
            var factory = GsonConverterFactory.create()
            var userService = RetrofitUtil.create(UserService::class.java, factory)
            userService.infoByUserId(userId)
                    .enqueue(object : Callback<User> {
                        override fun onResponse(call: Call<User>?, response: Response<User>?) {
                            // an error status keeps the stored user
                            if (response!!.isSuccessful) {
                                addLoginUserInfo(response.body())
                                callback()
                            }
                        }

                        override fun onFailure(call: Call<User>?, t: Throwable?) {
                            Log.e("onFailure", "", t)
                        }
                    })
        }

        /**
         * Does nothing when no user is stored; otherwise it refreshes with the stored id and an
         * empty callback.
         */
        public fun flushToken() {
            var curUser = getCurrentUserInfo()
            Log.i( this.toString(),"自动刷新登录token中.......")
            if(curUser !=null ){
                flushToken(curUser.id,{})
            }
        }

        fun addLoginUserInfo(user: User?) {
            // getUserInfoFile on the next line recreates the file empty before FileWriter opens
            // it.
            getUserInfoFile().delete()
            val bw = BufferedWriter(FileWriter(getUserInfoFile()))
            bw.write(GsonBuilder().create().toJson(user))
            bw.flush()
            bw.close()
        }

        public fun getCurrentUserInfo() : User? {
                var user: User? = null
                try {
                    // Only the first line is read, which matches the single line of compact JSON
                    // that Gson writes.
                    val jsonStr = BufferedReader(FileReader(getUserInfoFile())).use { it.readLine() }
                    // For an empty file readLine gives null, so this throws and the catch leaves
                    // user null.
                    if (jsonStr.length > 0) {
                        user = GsonBuilder().create().fromJson(jsonStr, User::class.java)
                    }
                } catch (e: Exception) {
                    // a missing or empty file means no user is logged in
                }
                return user
            }
    }

}
