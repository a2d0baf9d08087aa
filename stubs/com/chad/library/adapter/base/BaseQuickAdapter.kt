// Stand-in for BaseRecyclerViewAdapterHelper 2.x (BaseQuickAdapter): only the members this app calls.
package com.chad.library.adapter.base

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.chad.library.adapter.base.util.MultiTypeDelegate

/**
 * Keeps the data list and at most one header row, a vertical LinearLayout holding every added
 * header; rows are bound through convert, and more data is asked for when the last data row binds.
 * Unlike the library, it has no footer, empty view, load-more row or item animations.
 */
abstract class BaseQuickAdapter<T, K : BaseViewHolder>(private val mLayoutResId: Int, data: MutableList<T>?) : RecyclerView.Adapter<K>() {

    constructor(data: MutableList<T>?) : this(0, data)
    constructor(layoutResId: Int) : this(layoutResId, null)

    fun interface OnItemClickListener {
        fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    fun interface RequestLoadMoreListener {
        fun onLoadMoreRequested()
    }

    protected var mData: MutableList<T> = data ?: ArrayList()
    // the context of the RecyclerView the rows are created for
    protected lateinit var mContext: Context
    private var mHeaderLayout: LinearLayout? = null
    private var mMultiTypeDelegate: MultiTypeDelegate<T>? = null
    private var mOnItemClickListener: OnItemClickListener? = null
    private var mRequestLoadMoreListener: RequestLoadMoreListener? = null
    private var mRecyclerView: RecyclerView? = null
    // load more is asked for when the last data row binds, while enabled and not already loading
    private var mNextLoadEnable = false
    private var mLoading = false

    protected abstract fun convert(helper: K?, item: T?)

    /**
     * Throws when no delegate has been set, where the library's getter gives null.
     */
    val multiTypeDelegate: MultiTypeDelegate<T>
        get() = mMultiTypeDelegate!!

    fun setMultiTypeDelegate(multiTypeDelegate: MultiTypeDelegate<T>) {
        mMultiTypeDelegate = multiTypeDelegate
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        mOnItemClickListener = listener
    }

    fun getItem(position: Int): T? = if (position >= 0 && position < mData.size) mData[position] else null

    fun getHeaderLayoutCount(): Int = if (mHeaderLayout == null || mHeaderLayout!!.childCount == 0) 0 else 1

    /** Headers sit together in one row before the data rows. */
    fun addHeaderView(header: View?): Int {
        if (mHeaderLayout == null) {
            mHeaderLayout = LinearLayout(header!!.context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }
        mHeaderLayout!!.addView(header)
        if (mHeaderLayout!!.childCount == 1) notifyItemInserted(0)
        return mHeaderLayout!!.childCount - 1
    }

    fun addData(data: T) {
        mData.add(data)
        notifyItemInserted(getHeaderLayoutCount() + mData.size - 1)
    }

    fun addData(newData: Collection<T>) {
        val start = getHeaderLayoutCount() + mData.size
        mData.addAll(newData)
        notifyItemRangeInserted(start, newData.size)
    }

    fun setNewData(data: MutableList<T>?) {
        mData = data ?: ArrayList()
        mNextLoadEnable = true
        mLoading = false
        notifyDataSetChanged()
    }

    fun replaceData(data: Collection<T>) {
        if (data !== mData) {
            mData.clear()
            mData.addAll(data)
        }
        notifyDataSetChanged()
    }

    fun setOnLoadMoreListener(listener: RequestLoadMoreListener?) {
        mRequestLoadMoreListener = listener
        mNextLoadEnable = true
        mLoading = false
    }

    fun setOnLoadMoreListener(listener: RequestLoadMoreListener?, recyclerView: RecyclerView?) {
        setOnLoadMoreListener(listener)
        mRecyclerView = recyclerView
    }

    fun setEnableLoadMore(enable: Boolean) {
        mNextLoadEnable = enable
    }

    fun loadMoreComplete() {
        mLoading = false
        mNextLoadEnable = true
    }

    fun loadMoreFail() {
        mLoading = false
    }

    /**
     * Only clears the flags: this stub has no load-more end view, which the library shows or hides
     * here.
     */
    fun loadMoreEnd() {
        mLoading = false
        mNextLoadEnable = false
    }

    override fun getItemCount(): Int = getHeaderLayoutCount() + mData.size

    override fun getItemViewType(position: Int): Int {
        if (position < getHeaderLayoutCount()) return HEADER_VIEW
        val p = position - getHeaderLayoutCount()
        return mMultiTypeDelegate?.getDefItemViewType(mData, p) ?: super.getItemViewType(p)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
        val manager = recyclerView.layoutManager
        // the header row spans the whole grid
        if (manager is GridLayoutManager) {
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int = if (getItemViewType(position) == HEADER_VIEW) manager.spanCount else 1
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): K {
        mContext = parent.context
        if (viewType == HEADER_VIEW) return createBaseViewHolder(mHeaderLayout!!)
        val holder = onCreateDefViewHolder(parent, viewType)
        if (mOnItemClickListener != null) {
            holder.itemView.setOnClickListener { v ->
                mOnItemClickListener!!.onItemClick(this, v, holder.layoutPosition - getHeaderLayoutCount())
            }
        }
        return holder
    }

    protected open fun onCreateDefViewHolder(parent: ViewGroup?, viewType: Int): K {
        val layoutId = mMultiTypeDelegate?.getLayoutId(viewType) ?: mLayoutResId
        return createBaseViewHolder(LayoutInflater.from(mContext).inflate(layoutId, parent, false))
    }

    @Suppress("UNCHECKED_CAST")
    protected open fun createBaseViewHolder(view: View): K = BaseViewHolder(view) as K

    override fun onBindViewHolder(holder: K, position: Int) {
        if (holder.itemViewType == HEADER_VIEW) return
        val p = position - getHeaderLayoutCount()
        convert(holder, getItem(p))
        if (p == mData.size - 1) autoLoadMore()
    }

    private fun autoLoadMore() {
        val listener = mRequestLoadMoreListener
        if (listener == null || !mNextLoadEnable || mLoading) return
        mLoading = true
        val recyclerView = mRecyclerView
        if (recyclerView != null) recyclerView.post { listener.onLoadMoreRequested() } else listener.onLoadMoreRequested()
    }

    companion object {
        const val HEADER_VIEW = 0x00000111
    }
}
