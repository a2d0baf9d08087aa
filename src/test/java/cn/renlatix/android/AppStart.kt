package cn.renlatix.android

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import cn.renlatix.android.activity.FullscreenLaunchActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * The start (README): does the host's part of Android under Robolectric. It starts the stand-in
 * server, opens the launcher activity, follows each activity the app starts, and saves a screenshot
 * of the main screen once the home feed has rows. Not a test: run it with -Dtest=AppStart.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {

    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(FullscreenLaunchActivity::class.java).setup().get()
        println("screen: " + activity.javaClass.simpleName)
        waitFor("the launch chain") { shadowOf(activity).nextStartedActivity?.also {
            activity = Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get()
            println("screen: " + activity.javaClass.simpleName)
        } != null }
        val list = activity.findViewById<RecyclerView>(R.id.reviewListRecyclerView)
        waitFor("the home feed") { (list.adapter?.itemCount ?: 0) > 1 }
        println("home feed rows: " + list.adapter!!.itemCount)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        FileOutputStream("target/main-screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/main-screen.png")
    }
}
