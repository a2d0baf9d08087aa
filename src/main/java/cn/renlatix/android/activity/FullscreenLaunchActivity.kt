/*
 * Shows a launch image while SDKs start, then moves on to MainActivity. onCreate lays out the
 * screen and loads default_launch with a cross-fade. onPostCreate refreshes the login token,
 * registers push, and initialises the WeChat, RxTool and Alibaba trade SDKs. Whether the trade SDK
 * succeeds or fails, loadX5 then starts the X5 environment, and only its core-finished callback
 * opens MainActivity and finishes this activity.
 */
package cn.renlatix.android.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.ActionBar
import android.util.Log
import android.widget.ImageView

import cn.renlatix.android.Module.GlideApp
import cn.renlatix.android.R
import cn.renlatix.android.util.LoginUtil
import cn.renlatix.android.util.WXApiUtil

import com.alibaba.baichuan.android.trade.AlibcTradeSDK
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.peng.one.push.OnePush
import com.peng.one.push1.RomUtils
import com.tencent.smtt.sdk.QbSdk
import com.vondear.rxtools.RxBarTool
import com.vondear.rxtools.RxTool

class FullscreenLaunchActivity() : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_launch)
        RxBarTool.setTransparentStatusBar(this)
        initView()
        val actionBar: ActionBar? = getSupportActionBar()
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun initView(){
        val gifView:ImageView = findViewById(R.id.launch_imgv);
        GlideApp.with(this).load(R.drawable.default_launch).transition(DrawableTransitionOptions.withCrossFade()).into(gifView);
    }
    /**
     * 在setContentView()之后执行初始化操作
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        LoginUtil.flushToken()
        registerOnePush()
        //注册到微信
        WXApiUtil.init(this)
        RxTool.init(this)
        // Both outcomes of asyncInit continue to loadX5, so startup goes on after a failed init
        // too.
        AlibcTradeSDK.asyncInit(application, object : AlibcTradeInitCallback {
            override fun onSuccess() {
                Log.e(javaClass.simpleName, "初始化百川SDK成功")
                loadX5()
            }

            override fun onFailure(code: Int, msg: String) {
                Log.e(javaClass.simpleName, "初始化百川SDK失败,错误码=" + code + " / 错误消息=" + msg)
                loadX5()
            }
        })
    }

    private fun loadX5() {
        // onViewInitFinished only logs; navigation waits for onCoreInitFinished.
        val cb: QbSdk.PreInitCallback = object : QbSdk.PreInitCallback {
            override fun onCoreInitFinished() {
                Log.e(javaClass.simpleName, "onCoreInitFinished")
                goMainActivity() //跳转到应用主界面
            }

            override fun onViewInitFinished(success: Boolean) {
                Log.e(javaClass.simpleName, "onViewInitFinished")
            }
        }

        QbSdk.initX5Environment(this, cb)
    }

    private fun goMainActivity() {
        val intent = Intent()
        intent.setClass(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing removes the launch screen from the back stack, so Back from MainActivity does
        // not return to it.
        finish()
    }

    /**
     * 注册一键推
     */
    private fun registerOnePush() {
        // The lambda ignores its second argument and returns true only for platform code 101 on a
        // MIUI ROM, or 106 on any other ROM.
        OnePush.init(application) { platformCode, _ ->
            if (RomUtils.isMiuiRom()) {//MIUI rom
                (platformCode == 101)
            } else {
                (platformCode == 106)
            }
        }
        // Unregistering first means each launch ends with a fresh registration.
        OnePush.unRegister()
        OnePush.register()
    }


}
