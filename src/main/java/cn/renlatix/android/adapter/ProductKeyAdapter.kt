/*
 * Shows product filter keys as rows, each a key name over a wrapping set of value chips, and
 * narrows them as the user picks values. The key list and a result count come from ProductService,
 * requested with the query, the sale type and the selected values. Each chip click toggles the
 * value in the selection, then onKeysChange asks for a new count and key list and hides rows and
 * chips the server no longer returns. The viewManager map, filled while binding, lets resetKeys
 * and onKeysChange reach chips that are bound but off screen. onCreateViewHolder must run before
 * any bind, because binding reads the stored parent's width and resources.
 */
package cn.renlatix.android.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import cn.renlatix.android.R
import cn.renlatix.android.activity.BaseActivity
import cn.renlatix.android.model.Product
import cn.renlatix.android.model.ProductKey
import cn.renlatix.android.service.retrofit.ProductService
import cn.renlatix.android.util.RetrofitUtil
import com.google.android.flexbox.FlexboxLayout
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.converter.gson.GsonConverterFactory

/**
 * initCallback is called on the io thread once the first key list has loaded. countCallback
 * receives every result count and, on reset, the first count.
 */
class ProductKeyAdapter(
    private var query: String,
    private var activity: BaseActivity,
    initCallback: () -> Unit,
    private var countCallback: (Int) -> Unit
) :
    RecyclerView.Adapter<ProductKeyAdapter.ViewHolder>() {
    private var productKeyList: List<ProductKey>? = null
    private var viewGroup: ViewGroup? = null
    /**
     * Maps key id to value string to chip. Only rows that have been bound appear here.
     */
    private var viewManager: HashMap<String, HashMap<String, TextView>> = HashMap()
    /**
     * Holds the selected value strings across all keys; they are sent to the API as skus.
     */
    private var selectTmp = HashSet<String>()
    private var saleType: Product.SaleType = Product.SaleType.all
    /**
     * Counts the selected values per key id. An entry exists only while its count is above zero.
     */
    private var parentSelectTmp = HashMap<String, Int>()
    private var totalCount = -1  //初始化size为-1
    /**
     * The blocking key load runs on an io thread while the count request runs in parallel, so
     * initCallback and the first countCallback may arrive in either order.
     */
    init {
        Single.just("")
            .subscribeOn(Schedulers.io())
            .subscribe { _ ->
                productKeyList = this.getKeysFromApi()
                initCallback()
            }
        this.getResultCount()
    }


    fun result(
        callback: (query: String, saleType: Product.SaleType, skus: Array<String>) -> Unit
    ) {
        callback(this.query, this.saleType, this.selectTmp.toTypedArray())
    }

    /**
     * Makes a blocking call, so it must run off the main thread. An error status yields a null
     * body, which replaces the list. An exception instead keeps the current list.
     */
    private fun getKeysFromApi(): List<ProductKey>? {
        try {
            return RetrofitUtil.create(
                ProductService::class.java,
                GsonConverterFactory.create()
            ).productKeys(
                this.query,
                this.saleType,
                this.selectTmp.toTypedArray()
            ).execute().body()
        } catch (e: Exception) {
            return this.productKeyList
        }

    }

    class ViewHolder(view: View, context: Context) : RecyclerView.ViewHolder(view) {
        var parentTextView: LinearLayout? = null
        var valuesContainer: FlexboxLayout? = null
        var context: Context = context

        init {
            parentTextView = view.findViewById(R.id.product_key_parent_name)
            valuesContainer = view.findViewById(R.id.product_key_values_containe)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, i: Int) {
        val pk = this.productKeyList!![i]
        // Reuses the map already stored for this key, so a rebind replaces the chips value by
        // value.
        val cvm: HashMap<String, TextView> = this.viewManager[pk.id] ?: HashMap()
        holder.parentTextView!!.layoutParams = LinearLayout.LayoutParams(
            this.viewGroup!!.width,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        (holder.parentTextView!!.findViewWithTag<View>("title") as TextView).text = pk.name
        // a recycled holder still holds the values of its last bind
        holder.valuesContainer!!.removeAllViews()
        for (cpk in pk.values) {
            val textview = TextView(holder.context)
            // Width is 30% of the RecyclerView width and the right margin is 1%, each truncated by
            // cutting the decimal string. For example, a width of 1000 gives 300.0 → 300 and 10.0
            // → 10.
            textview.layoutParams = ViewGroup.MarginLayoutParams(
                (this.viewGroup!!.width * 0.3).toString().split(".")[0].toInt(),
                ViewGroup.MarginLayoutParams.WRAP_CONTENT
            ).apply {
                rightMargin =
                    (this@ProductKeyAdapter.viewGroup!!.width * 0.01).toString().split(".")[0]
                        .toInt()
                bottomMargin = 15
            }
            textview.text = cpk.name
            textview.textSize = 12f
            textview.gravity = Gravity.CENTER
            // An empty parent leaves the per-key selection counts untouched; a value still in the
            // selection is painted selected.
            if (this.selectTmp.contains(cpk.value)) this.changeSelect(textview, "") else this.changeUnSelect(textview, "")
            holder.valuesContainer!!.addView(textview)
            // A click toggles the value and adjusts its key's count, then refreshes the result
            // count and chip visibility.
            textview.setOnClickListener {
                if (this.selectTmp.contains(cpk.value)) {
                    this.selectTmp.remove(cpk.value)
                    this.changeUnSelect(it, pk.id as String)
                } else {
                    this.selectTmp.add(cpk.value as String)
                    this.changeSelect(it, pk.id as String)
                }
                this.onKeysChange()
            }
            cvm[cpk.value as String] = textview
        }
        this.viewManager[pk.id as String] = cvm
    }

    /**
     * A non-empty parent lowers that key's count: 2 becomes 1 and is kept, while 1 or a missing
     * entry is removed.
     */
    private fun changeUnSelect(view: View, parent: String) {
        view.background = viewGroup!!.resources.getDrawable(R.drawable.shape_product_key_item_unsel)
        (view as TextView).setTextColor(
            viewGroup!!.resources.getColor(R.color.popupwindow_product_screen_value_text_color)
        )
        if (parent != "") {
            var pcount = this.parentSelectTmp[parent]
            pcount = if (pcount != null && pcount > 1) {
                pcount - 1
            } else 0
            if (pcount > 0) {
                this.parentSelectTmp[parent] = pcount

            } else {
                this.parentSelectTmp.remove(parent)
            }
        }

    }

    /**
     * A non-empty parent raises that key's count, and a missing entry becomes 1.
     */
    private fun changeSelect(view: View, parent: String) {
        view.background = viewGroup!!.resources.getDrawable(R.drawable.shape_product_key_item)
        (view as TextView).setTextColor(viewGroup!!.resources.getColor(R.color.white))
        if (parent != "") {
            var pcount = this.parentSelectTmp[parent]
            pcount = if (pcount != null && pcount > 0) {
                pcount
            } else 0
            pcount += 1
            this.parentSelectTmp[parent] = pcount
        }

    }

    /**
     * Keeps the RecyclerView for widths and resources in bind. The item is inflated without a
     * root, and bind sets its layout params.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        this.viewGroup = viewGroup
        val view =
            LayoutInflater.from(viewGroup.context).inflate(R.layout.viewholder_product_key, null)
        return ViewHolder(view, viewGroup.context)
    }


    override fun getItemCount(): Int {
        // no list before the first load, or after it failed
        return this.productKeyList?.size ?: 0
    }

    /**
     * Shows every bound row and chip unselected, clears both selection sets and reports the first
     * count received, which is still -1 if no count has arrived.
     */
    fun resetKeys() {
        for (parentKey in this.viewManager.keys) {
            val parent = viewManager[parentKey]!!
            // A value view's grandparent is the item root, which holds the view tagged "title".
            // This needs at least one value under the key, because first() throws on an empty map.
            // The item root is shown again too, since filtering may have hidden the whole row.
            val titleView = ((parent[parent.keys.first()]!!.parent.parent) as View)
                .apply { visibility = View.VISIBLE }.findViewWithTag<View>("title")
            (titleView as TextView).visibility = View.VISIBLE

            for (valueKey in parent.keys) {
                val valueView = parent[valueKey] as TextView
                this.changeUnSelect(valueView, "")
                valueView.visibility = View.VISIBLE
            }
        }
        selectTmp.clear()
        parentSelectTmp.clear()
        countCallback(this.totalCount)
    }

    /**
     * With request false the sale type is only stored, and it takes effect on the next count or
     * key request.
     */
    fun changeSaleType(saleType: Product.SaleType, request: Boolean) {
        this.saleType = saleType
        if (request) {
            this.onKeysChange()
        }
    }

    /**
     * Runs asynchronously. Only the first successful count is kept as totalCount.
     */
    private fun getResultCount() {
        RetrofitUtil.create(ProductService::class.java, GsonConverterFactory.create())
            .listcount(this.query, this.selectTmp.toTypedArray(), this.saleType)
            .enqueue(object : Callback<Int> {
                override fun onResponse(call: Call<Int>?, response: Response<Int>?) {
                    // An error status has no body and reports nothing, as on failure.
                    val count = response!!.body() ?: return
                    if (this@ProductKeyAdapter.totalCount == -1) {
                        this@ProductKeyAdapter.totalCount = count
                    }
                    this@ProductKeyAdapter.countCallback(count)
                }

                override fun onFailure(call: Call<Int>?, t: Throwable?) {
                    // A failure is only logged, and countCallback is not called.
                    Log.e("", "", t)
                }

            })
    }

    /**
     * The count request and the key reload run independently. The key reload blocks a computation
     * thread, and view changes are then posted to the main thread.
     */
    private fun onKeysChange() {
        this.getResultCount()
        Single.just("").subscribeOn(Schedulers.computation()).subscribe { _ ->
            val ptmp = HashSet<String>()
            val ctmp = HashSet<String>()
            // Collects the key ids and value strings that are still available for the current
            // query, sale type and selections.
            // without any key list (no load has worked yet) the views stay as they are
            for (pk in this.getKeysFromApi() ?: return@subscribe) {
                ptmp.add(pk.id as String)
                for (pk in pk.values) {

                    ctmp.add(pk.value as String)
                }
            }
            activity.RunOnMainThread {

                // A row with any selected value is skipped, so all its chips keep their visibility
                // even if the server no longer returns them.
                for (parent in this@ProductKeyAdapter.viewManager.keys) {
                    val cpk = this@ProductKeyAdapter.viewManager[parent]
                    val pcount = parentSelectTmp[parent]
                    if (pcount != null && pcount > 0) {
                        continue
                    }

                    // This throws when a key has no bound values, because first() needs a
                    // non-empty map.
                    val parentView =
                        (this@ProductKeyAdapter.viewManager[parent]!![this@ProductKeyAdapter.viewManager[parent]!!.keys.first()]!!.parent.parent) as View

                    // A key missing from the reloaded list hides its whole row. Its chips are
                    // still updated below, each shown only if its value string was returned.
                    if (!ptmp.contains(parent)) {
                        parentView.visibility = View.GONE

                    } else {
                        parentView.visibility = View.VISIBLE

                    }
                    for (value in cpk!!.keys) {
                        val view = cpk[value]
                        if (ctmp.contains(value)) {
                            view!!.visibility = View.VISIBLE
                        } else {
                            view!!.visibility = View.GONE
                        }
                    }
                }
            }

        }

    }
}
