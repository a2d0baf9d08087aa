package cn.renlatix.android

import android.app.Application
import com.vondear.rxtools.RxTool

/**
 * Sets RxTool up before any screen, receiver or WeChat callback of the process runs, so that
 * FileUtil always finds the app's own files folder, also when a link or a push starts the app.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        RxTool.init(this)
    }
}
