// Stand-in for RxTools (com.vondear.rxtools: RxTool, RxActivityTool, RxBarTool, RxKeyboardTool):
// only the members this app calls.
package com.vondear.rxtools

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import java.util.Stack

object RxTool {
    var context: Context? = null
        private set

    fun init(context: Context) {
        this.context = context.applicationContext
    }
}

object RxActivityTool {
    // null until the first activity is added
    private var activityStack: Stack<Activity>? = null

    fun addActivity(activity: Activity) {
        if (activityStack == null) activityStack = Stack()
        activityStack!!.add(activity)
    }

    fun getActivityStack(): Stack<Activity>? = activityStack
}

object RxBarTool {
    fun setTransparentStatusBar(activity: Activity) {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
    }
}

object RxKeyboardTool {
    fun toggleSoftInput(context: Context, edit: View) {
        edit.isFocusable = true
        edit.isFocusableInTouchMode = true
        edit.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    fun hideSoftInput(activity: Activity) {
        val view = activity.currentFocus ?: activity.window.decorView
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
