/*
 * Wraps RxBinding click streams so that a view click or a toolbar navigation click runs the
 * caller's lambda. throttleFirst lets through only the first click in each 500 ms window, so a
 * double tap fires once.
 */
package cn.renlatix.android.util

import android.support.v7.widget.Toolbar
import android.view.View
import com.jakewharton.rxbinding2.support.v7.widget.RxToolbar
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

class EventUtil {
    companion object {
        // Clicks within 500 ms of the previous one are ignored
        public fun click(view:View,event:(View) -> Unit){
            var click = Consumer<Any> { event(view) }
            // The Disposable returned by subscribe is not kept, so the caller cannot cancel the
            // binding.
            RxView.clicks(view).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(click)
        }

        /**
         * This uses the same 500 ms throttling, but the lambda takes no argument.
         */
        public fun toolBarNavigationOnClick(view:Toolbar,event:(()-> Unit)){
            var click = Consumer<Any> { event() }
            RxToolbar.navigationClicks(view).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(click)
        }
    }

}
