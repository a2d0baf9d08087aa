// Stand-in for BaseRecyclerViewAdapterHelper 2.x (MultiTypeDelegate): only the members this app calls.
package com.chad.library.adapter.base.util

import android.util.SparseIntArray

/**
 * Unregistered types give 0 here, not the library's TYPE_NOT_FOUND.
 */
abstract class MultiTypeDelegate<T> {

    private val layouts = SparseIntArray()

    abstract fun getItemType(t: T?): Int

    fun getDefItemViewType(data: List<T>, position: Int): Int = getItemType(data[position])

    fun getLayoutId(viewType: Int): Int = layouts.get(viewType)

    fun registerItemType(type: Int, layoutResId: Int): MultiTypeDelegate<T> {
        layouts.put(type, layoutResId)
        return this
    }
}
