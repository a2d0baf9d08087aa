package cn.renlatix.android

import android.os.Looper
import cn.renlatix.stubserver.StubServer
import com.vondear.rxtools.RxActivityTool
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Base of the job tests: the stand-in server is started once and the app's hosts reach it through
 * the JVM's proxy setting, as README says for runs.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @Before
    fun pointAppAtServer() {
        val port = StubServer.start()
        System.setProperty("http.proxyHost", "localhost")
        System.setProperty("http.proxyPort", "$port")
        System.setProperty("weixin.api.host", "http://api.weixin.qq.com")
        StubServer.reset()
        // activities of earlier tests stay on the app's stack otherwise
        RxActivityTool.getActivityStack()?.clear()
    }

    /** Runs the main looper until the condition holds, while OkHttp answers on its own threads. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        assertTrue("timed out waiting for $what", condition())
    }

    fun requested(prefix: String) = StubServer.requests.any { it.startsWith(prefix) }
}
