/*
 * Shows products in a two-column grid, fetched page by page from ProductService, with a search bar
 * and a filter bar added as header views. The filter buttons change the query, sale type, search
 * terms and order held in the fragment's fields, then reload the list. ProductListAdapter reads
 * those fields for each page request and then asks for related entries of that page's product ids.
 * It turns each product into a list of itself followed by its related entries. Each grid cell
 * hosts a horizontal pager whose ProductItemAdapter shows that list repeated, and a reload counter
 * drops answers that belong to an earlier list.
 */
package cn.renlatix.android.fragment

import android.graphics.Paint
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import cn.renlatix.android.R
import cn.renlatix.android.Module.GlideApp
import cn.renlatix.android.Module.GlideRequests
import cn.renlatix.android.activity.BaseActivity
import cn.renlatix.android.model.Product
import cn.renlatix.android.model.ProductRel
import cn.renlatix.android.service.retrofit.ProductService
import cn.renlatix.android.ui.layout.AutoScrollBackLayout
import cn.renlatix.android.util.Const
import cn.renlatix.android.util.EventUtil
import cn.renlatix.android.util.LoginUtil
import cn.renlatix.android.util.RetrofitUtil
import cn.renlatix.android.util.ViewUtil

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager
import com.umeng.analytics.MobclickAgent

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The list views are created in onCreateView and wired in onViewCreated, so most members here
 * assume both have already run.
 */
class ProductFragment : BaseFragment() {
    /** Product List Viewer  */
    private var recyclerView: RecyclerView? = null

    /** 搜索框  */
    private var searchView: View? = null

    /** 过滤工具条  */
    private var filterView: View? = null

    /**
     * Created in onViewCreated; the filter handlers dereference it with !!, which holds because
     * they are wired only after it exists.
     */
    var recyclerAdapter: ProductListAdapter? = null

    /**
     * Search text sent with every page request; only the product screen callback changes it, so
     * the all and on-sale buttons keep it.
     */
    var query = ""
    /**
     * Search terms sent with each page request; the all and on-sale buttons clear them.
     */
    var searchs = arrayOf<String>()
    /**
     * Sale filter sent with each request; initFilterView also uses it to pick which button to
     * highlight.
     */
    var saleType = Product.SaleType.all
    /**
     * Sort value returned by the order screen; it stays empty until the user picks one.
     */
    var order = ""

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The layout supplies the RecyclerView with id lrecy and the view with id topbtn.
        val view = inflater.inflate(R.layout.fragment_product, container, false)

        recyclerView = view.findViewById(R.id.lrecy)
        // Inflated without attaching, because these two views become adapter header rows instead
        // of parts of the fragment layout.
        searchView = inflater.inflate(R.layout.layout_searchbar, container, false)
        filterView = inflater.inflate(R.layout.viewholder_product_list_filter, container, false)

        view.findViewById<AutoScrollBackLayout>(R.id.topbtn).bindScrollBack()
        return view
    }

    /**
     * Each button handler sets the filter fields, colors its own button primary and the others
     * colorAccent, then reloads page 1.
     */
    private fun initFilterView() {
        EventUtil.click(filterView!!.findViewById(R.id.filterbtn)) {
            // The list returns to its first row before the order screen opens.
            recyclerView!!.scrollToPosition(0)
            // The button's current text is passed as the current choice, and the callback returns
            // the chosen display name and its value.
            ViewUtil.showProductOrderScreen(activity as BaseActivity, filterView!!.findViewById<TextView>(R.id.filterbtn).text.toString()) { name, value ->
                filterView!!.findViewById<TextView>(R.id.filterbtn).text = name
                // The new order is sent with the next request, which reload issues right away.
                order = value
                recyclerAdapter!!.reload()
            }
        }
        EventUtil.click(filterView!!.findViewById(R.id.lookAllbtn)) {
            searchs = arrayOf()
            saleType = Product.SaleType.all
            filterView!!.findViewById<TextView>(R.id.lookAllbtn).setTextColor(resources.getColor(R.color.primary))
            filterView!!.findViewById<TextView>(R.id.lookSalebtn).setTextColor(resources.getColor(R.color.colorAccent))
            filterView!!.findViewById<TextView>(R.id.showProductScreenbtn).setTextColor(resources.getColor(R.color.colorAccent))
            recyclerAdapter!!.reload()
        }
        EventUtil.click(filterView!!.findViewById(R.id.lookSalebtn)) {
            searchs = arrayOf()
            saleType = Product.SaleType.onsale
            filterView!!.findViewById<TextView>(R.id.lookSalebtn).setTextColor(resources.getColor(R.color.primary))
            filterView!!.findViewById<TextView>(R.id.lookAllbtn).setTextColor(resources.getColor(R.color.colorAccent))
            filterView!!.findViewById<TextView>(R.id.showProductScreenbtn).setTextColor(resources.getColor(R.color.colorAccent))
            recyclerAdapter!!.reload()
        }
        EventUtil.click(filterView!!.findViewById(R.id.showProductScreenbtn)) {
            // The two empty lambdas fill the first two callback slots, and only the trailing one
            // applies the chosen query, sale type and terms.
            ViewUtil.showProductScreen(
                    activity as BaseActivity,
                    activity!!.window.decorView,
                    query,
                    {},
                    {}
            ) { query, saleType, searchs ->
                this@ProductFragment.query = query
                this@ProductFragment.saleType = saleType
                this@ProductFragment.searchs = searchs
                filterView!!.findViewById<TextView>(R.id.lookSalebtn).setTextColor(resources.getColor(R.color.colorAccent))
                filterView!!.findViewById<TextView>(R.id.lookAllbtn).setTextColor(resources.getColor(R.color.colorAccent))
                filterView!!.findViewById<TextView>(R.id.showProductScreenbtn).setTextColor(resources.getColor(R.color.primary))
                recyclerAdapter!!.reload()
            }
        }
        // filterView is inflated again on each onCreateView, so the on-sale highlight is redrawn
        // here from the kept field.
        if (this.saleType == Product.SaleType.onsale) {
            filterView!!.findViewById<TextView>(R.id.lookAllbtn).setTextColor(resources.getColor(R.color.colorAccent))
            filterView!!.findViewById<TextView>(R.id.lookSalebtn).setTextColor(resources.getColor(R.color.primary))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Two columns; the search and filter headers are full-width rows of the same grid.
        recyclerView!!.layoutManager = GridLayoutManager(this.context, 2, GridLayoutManager.VERTICAL, false)
        // Half the window width, used as the square image size; for example, a width of 1080 gives
        // 540.
        val imageWidth = this.activity!!.window.decorView.width / 2
        // The adapter's init issues the first page request, so the filter fields must hold their
        // values before this line.
        recyclerAdapter = ProductListAdapter(this, imageWidth, GlideApp.with(this))
        // Headers are added in order, so the search bar sits above the filter bar.
        recyclerAdapter!!.addHeaderView(searchView)
        recyclerAdapter!!.addHeaderView(filterView)
        // Wires the handlers only once filterView and recyclerAdapter both exist.
        initFilterView()
        recyclerView!!.adapter = recyclerAdapter
        recyclerView!!.setHasFixedSize(true)
        recyclerView!!.itemAnimator = null
        recyclerView!!.setItemViewCacheSize(8)
        recyclerView!!.isDrawingCacheEnabled = true
        recyclerView!!.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
    }

    override fun onResume() {
        super.onResume()
        // The page name matches the one in onPageEnd in onPause, so each visible stretch is
        // recorded as one page visit.
        MobclickAgent.onPageStart("真货") //统计页面
        MobclickAgent.onResume(this.context) //友盟
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("真货")
        MobclickAgent.onPause(this.context) //友盟
        try {
            // Clears the Glide memory cache when the fragment pauses; any exception thrown here is
            // ignored.
            GlideApp.get(this.context!!).clearMemory()
        } catch (ignored: Exception) {
        }

    }

    /**
     * 商品列表关联Adapter辅助类
     */
    class ProductListAdapter constructor(
            private val fragment: ProductFragment,
            private val imageWidth: Int,
            private val glideRequests: GlideRequests
    ) : BaseQuickAdapter<Any, BaseViewHolder>(R.layout.viewholder_product_list_container) {

        /**
         * The next page to request, starting at 1; reload resets it, and it advances only after
         * both requests for a page succeed.
         */
        var page = 1

        /**
         * Page size. A page shorter than this ends load-more.
         */
        val count = 40

        /** Counts the reloads, so the answer to a page of an earlier list is dropped. */
        private var reloads = 0

        /**
         * Items are lists built in getNextPage and holders come from onCreateDefViewHolder, so
         * both casts match what this adapter creates.
         */
        public override fun convert(holder: BaseViewHolder?, o: Any?) {
            this.convert(holder as ProductListItemViewHolder?, o as MutableList<ProductRel>?)
        }

        /**
         * Returns the typed holder so that convert can cast it and call create.
         */
        override fun onCreateDefViewHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder {
            return ProductListItemViewHolder(LayoutInflater.from(parent!!.context).inflate(R.layout.viewholder_product_list_container, parent, false))
        }

        /**
         * Load-more fetches the following page, and reload issues the first request as soon as the
         * adapter is built.
         */
        init {
            this.setOnLoadMoreListener { this.getNextPage() }
            this.reload()
        }

        /**
         * Resets the load-more state, invalidates answers still in flight, clears the rows and
         * fetches page 1 with the current filter fields.
         */
        fun reload() {
            this.loadMoreComplete()
            this.reloads += 1
            this.page = 1
            this.replaceData(ArrayList())
            this.getNextPage()
        }

        fun getNextPage() {
            // Captures the counter so that both callbacks can ignore answers that arrive after a
            // newer reload.
            val reload = reloads
            RetrofitUtil.getDefaultInstance(GsonConverterFactory.create())
                    .create(ProductService::class.java)
                    .list(
                            page,
                            count,
                            fragment.query,
                            fragment.searchs,
                            fragment.saleType,
                            fragment.order
                    ).enqueue(object : Callback<List<Product>> {
                        override fun onResponse(call: Call<List<Product>>?, response: Response<List<Product>>?) {
                            if (reload != reloads) return
                            // An error status has no body and fails like a failed request.
                            val ylist = response!!.body() ?: return loadMoreFail()
                            // Product ids joined with a trailing comma; products 3 and 7 give
                            // "3,7,".
                            var ids: String = ""
                            for (pro in ylist) {
                                ids = ids + pro.id + ","
                            }

                            // The token stays an empty string when no user is logged in.
                            var token: String? = ""

                            val curU = LoginUtil.getCurrentUserInfo()
                            if (curU != null) {
                                token = curU.token
                            }

                            RetrofitUtil.getDefaultInstance(GsonConverterFactory.create())
                                    .create(ProductService::class.java).rel(token, ids)
                                    .enqueue(object : Callback<List<ProductRel>> {
                                        override fun onResponse(call: Call<List<ProductRel>>?, response: Response<List<ProductRel>>?) {
                                            if (reload != reloads) return
                                            // Maps each product id to its related entries, keeping
                                            // only non-empty lists.
                                            val mt = HashMap<Any?, List<ProductRel>>()
                                            // A missing body fails the load-more, just as a failed
                                            // first request does.
                                            for (r in response!!.body() ?: return loadMoreFail()) {
                                                val rels: List<ProductRel>? = r.rels
                                                if (rels != null) {
                                                    if (rels.size > 0) {
                                                        mt[r.id] = rels
                                                    }
                                                }
                                            }

                                            // Each product becomes one grid row: its own entry
                                            // first, then any related entries.
                                            val nda: MutableList<List<ProductRel>> = ArrayList()
                                            for (pro in ylist) {
                                                val nd = ArrayList<ProductRel>()
                                                nd.add(pro.listResult2ProductRel())
                                                try {
                                                    // When a product has no entry in the map, the !!
                                                    // throws and the catch leaves the row with only the
                                                    // product's own entry.
                                                    nd.addAll(mt[pro.id]!!)
                                                } catch (e: Exception) { }

                                                nda.add(nd)
                                            }

                                            // Rows are appended and the page advances only after
                                            // both answers have been merged.
                                            addData(nda)
                                            page += 1

                                            // With count 40, a page of 40 allows more loading,
                                            // while a page of 25 marks the end.
                                            if (ylist.size < count) {
                                                loadMoreEnd()
                                            } else {
                                                loadMoreComplete()
                                            }
                                        }
                                        override fun onFailure(call: Call<List<ProductRel>>?, t: Throwable?) {
                                            // Logs the failure with an empty tag and message
                                            // before failing the load-more.
                                            Log.e("", "", t)
                                            loadMoreFail()
                                        }
                                    })
                        }

                        // A failure of the first request fails the load-more without logging, and
                        // the rel request is never made.
                        override fun onFailure(call: Call<List<Product>>?, t: Throwable?) {
                            loadMoreFail()
                        }
                    })
        }

        protected fun convert(helper: ProductListItemViewHolder?, item: MutableList<ProductRel>?) {
            // Each cell takes half the window width minus the 2px left and right margins; for
            // example, a width of 1080 gives 536 wide and 760 tall.
            val cellWidth = fragment.activity!!.window.decorView.width / 2 - 4
            val cellHeight = fragment.activity!!.window.decorView.width / 2 + 220

            val lp = ViewGroup.MarginLayoutParams(cellWidth, cellHeight)
            lp.rightMargin = 2
            lp.leftMargin = 2
            lp.bottomMargin = 4

            helper!!.itemView.layoutParams = lp

            // Builds a new pager adapter for the row on every bind.
            helper.create(item!!, fragment, imageWidth, glideRequests)
        }

    }

    /**
     * total is the number of distinct entries in one row before repetition; it drives the index
     * label and the modulo in onBindViewHolder.
     */
    class ProductItemAdapter constructor(
            private val fragment: ProductFragment,
            private val imageWidth: Int,
            private val glideRequests: GlideRequests,
            private val total: Int
    ) : BaseQuickAdapter<ProductRel, BaseViewHolder>(R.layout.viewholder_product_list_item) {
        /**
         * Left empty because onBindViewHolder is overridden and binds each item itself.
         */
        override fun convert(holder: BaseViewHolder?, item: ProductRel?) {
        }

        init {
            // Opens the product page for the entry's id; repeated copies of an entry open the same
            // page.
            this.setOnItemClickListener { _, _, position ->
                fragment.startActivity(
                        ViewUtil.getNextIntent(
                                Const.M_HOST + "/product/" + this.getItem(
                                        position
                                )!!.id
                        )
                )
            }
        }

        /**
         * position % total maps a repeated copy back to its entry; with total 3, position 31 gives
         * 1, shown as "2".
         */
        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            createItemView(
                    holder.itemView, fragment, this.getItem(position)!!,
                    imageWidth, glideRequests, position % total
            )
        }

        fun createItemView(
                itemView: View, fragment: ProductFragment,
                pr: ProductRel, imageWidth: Int, glideRequests: GlideRequests,
                position: Int
        ) {
            // Every field is set on each bind because pager views are recycled.
            val imgV = itemView.findViewById<ImageView>(R.id.img)
            itemView.findViewById<TextView>(R.id.name).text = pr.name
            itemView.findViewById<TextView>(R.id.prt).text = pr.pid + " " + pr.releasedate
            itemView.findViewById<TextView>(R.id.gender).text = pr.gender
            itemView.findViewById<TextView>(R.id.listp).text = pr.listprice
            // A sale price is only shown when it is present and not "0". The list price is then
            // struck through; a recycled view loses both otherwise.
            val paint = itemView.findViewById<TextView>(R.id.listp).paint
            if (pr.singleSalePrice != null && pr.singleSalePrice != "0") {
                itemView.findViewById<TextView>(R.id.salep).text = "¥" + pr.singleSalePrice + "  "
                paint.flags = paint.flags or Paint.STRIKE_THRU_TEXT_FLAG

            } else {
                itemView.findViewById<TextView>(R.id.salep).text = ""
                paint.flags = paint.flags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }


            // Requests the image at imageWidth width and shows a square of that size; if loading
            // fails, a second image built from pr.cid is loaded instead.
            glideRequests
                    .load(
                            pr.img + "?imageView2/2/w/" + imageWidth
                    )
                    .override(imageWidth, imageWidth)
                    .placeholder(R.color.whitesmoke)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .error(
                            GlideApp.with(fragment)
                                    .load("http://m.shop.example/images/product${pr.cid}.jpg?imageView2/2/w/$imageWidth")
                    )
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(imgV)

            // Shown 1-based, next to the total number of entries.
            itemView.findViewById<TextView>(R.id.indextv).text = "" + (position + 1)
            itemView.findViewById<TextView>(R.id.totaltv).text = "" + total

            val indexv = itemView.findViewById<View>(R.id.indexv)
            // The index indicator appears only when a row has more than one entry.
            if (total > 1) {
                indexv.visibility = View.VISIBLE
            } else {
                indexv.visibility = View.GONE
            }

        }
    }

    class ProductListItemViewHolder(view: View) : BaseViewHolder(view) {
        fun create(
                items: MutableList<ProductRel>,
                fragment: ProductFragment,
                imageWidth: Int,
                glideRequests: GlideRequests
        ) {
            val lrvp = this.itemView.findViewById<RecyclerViewPager>(R.id.lrvp)
            // Entries scroll horizontally inside the grid cell.
            lrvp.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
            val adapter = ProductItemAdapter(fragment, imageWidth, glideRequests, items.size)
            lrvp.adapter = adapter
            lrvp.setItemViewCacheSize(1)

            val loopItem = ArrayList<ProductRel>()

            // With more than one entry, the list is repeated 20 times so that swiping can go on in
            // both directions.
            if (items.size > 1) {
                for (i in 1..20) {
                    loopItem.addAll(items)
                }
            } else {
                loopItem.addAll(items)
            }
            adapter.replaceData(loopItem)
            // Starts at the first entry of the 11th copy; with 3 entries, the list has 60 items,
            // the pager starts at 30 and the label shows "1".
            lrvp.scrollToPosition(items.size * 10)
        }
    }

    companion object {
        val TAG: String = ProductFragment::class.java.simpleName
    }


}
