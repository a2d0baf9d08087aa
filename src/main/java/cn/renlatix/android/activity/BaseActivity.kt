/*
 * Serves as the shared parent activity: each instance registers with RxActivityTool and locks to
 * portrait on creation. MustLogin runs a callback at once when LoginUtil reports a current user.
 * Otherwise it opens LoginActivity for a result and runs the stored callback when RESULT_LOGIN_OK
 * comes back. The toolbar share item asks subclasses for a ShareEntity through defaultShareEntity
 * and falls back to customShare when none is given; the other open hooks do nothing here.
 */
package cn.renlatix.android.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.view.View

import cn.renlatix.android.R
import cn.renlatix.android.util.LoginUtil
import cn.renlatix.android.util.ToastUtil

import com.vondear.rxtools.RxActivityTool
import com.xyzlf.share.library.bean.ShareEntity
import com.xyzlf.share.library.util.ShareUtil

open class BaseActivity : AppCompatActivity() {
    /**
     * Result codes that LoginActivity hands back through setResult and that onActivityResult
     * dispatches on.
     */
    companion object {
        val RESULT_LOGIN_OK = 101
        val RESULT_LOGIN_CANCEL = 102
        val RESULT_LOGOUT = 103
    }

    /**
     * Bound to the looper of the thread that constructs the activity, so posted callbacks run on
     * that thread.
     */
    private val _mainHandler = Handler()

    /**
     * Always posts, so the callback runs on a later loop pass even when called from the main
     * thread.
     */
    fun RunOnMainThread(callback: ()-> Unit) {
        _mainHandler.post {
            callback()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?, outPersistentState: PersistableBundle?) {
        // 不调用父类实现，不保存状态
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RxActivityTool.addActivity(this)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Opens LoginActivity with request code 1 when no user is logged in, keeping the callback in
     * _mustLoginCallback until the result arrives.
     */
    fun MustLogin(mustLoginCallback: ()->Unit) {
        val user = LoginUtil.getCurrentUserInfo()
        if (user == null) {
            _mustLoginCallback = mustLoginCallback
            val intent = Intent()
            intent.setClass(this, LoginActivity::class.java)
            startActivityForResult(intent, 1)
        } else {
            mustLoginCallback()
        }
    }
    var _mustLoginCallback: ()-> Unit = {}
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The stored callback is not reset after it runs, so a later RESULT_LOGIN_OK runs it
        // again.
        if (resultCode == RESULT_LOGIN_OK) {
            LoginUtil.login()
            _mustLoginCallback()
        } else if (resultCode == RESULT_LOGIN_CANCEL) {

        } else if (resultCode == RESULT_LOGOUT) {
            dologout()
        } else if (resultCode == 20112) {
            if (data != null) {
                val channelID = data.getIntExtra("extra_show_channel", -1)
                val status = data.getIntExtra("extra_share_status", -1)
                ToastUtil.SHORT(this,
                        "shareadk callback: channel=" + channelID + " ; status=" + status)
            }
        }
    }

    fun fp_gosearch(v: View) {
        val i = Intent()
        i.setClass(this, SearchActivity::class.java)
        startActivity(i);
    }

    open fun dologin(){

    }

    open fun loginSuccess(){

    }

    open fun dologout() {
        Log.e(this.javaClass.simpleName, "dologout");
    }

    /**
     * A null item throws; the share item is handled and then still passed on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item == null) {
            throw NullPointerException()
        }
        if (item.itemId == R.id.toolbar_share) {
            _goShare()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun _goShare() {
        var shareEntity: ShareEntity? = defaultShareEntity();
        if (shareEntity != null) {
            ShareUtil.showShareDialog(this, shareEntity, 20112)
        } else {
            customShare()
        }
    }
    open fun defaultShareEntity(): ShareEntity? {
        return null
    }

    open fun customShare() {
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 1 is inspected, and each permission is logged as granted or denied
        // according to its matching grantResults entry.
        if (requestCode == 1) {
            for (i in permissions.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Log.e("", "权限" + permissions[i] + "申请失败")
                } else {
                    Log.e("", "权限" + permissions[i] + "申请成功")
                }
            }
        }
    }
}
