/*
 * Links a direct RecyclerView child to the scroll_back_btn view, so that a tap on that view jumps
 * the list back to its first row.
 */
package cn.renlatix.android.ui.layout

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import cn.renlatix.android.R
import cn.renlatix.android.util.EventUtil

/**
 * Holds a list (a RecyclerView child) and its back-to-top control (the child scroll_back_btn).
 */
class AutoScrollBackLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    fun bindScrollBack() {
        // Only direct children are searched, and first throws if none of them is a RecyclerView,
        // so call this after the children exist.
        val list = (0 until childCount).map { getChildAt(it) }.first { it is RecyclerView } as RecyclerView
        EventUtil.click(findViewById<View>(R.id.scroll_back_btn)) {
            list.scrollToPosition(0)
        }
    }
}
