/*
 * Shows a paged, filterable feed of reviews under a banner header and a filter header, with
 * promotional slots mixed into the list. Review pages come from ReviewService through
 * getNextPageDatas, whose callback hands them to addReviews. ReviewConsumer then fetches three
 * slots on a background thread, places them after the fifth, tenth and fifteenth review, and
 * appends the rows on the main thread. The fields page, postinsertCount and reviewFilterModel hold
 * the paging and filter state, and goReviewFilter resets them and clears the list before
 * refetching. Adapter renders four row kinds, and product-list slots load their products page by
 * page through addPostinsertProductList.
 */
package cn.renlatix.android.fragment

import android.graphics.Paint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.text.Html
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import cn.bingoogolapple.bgabanner.BGABanner
import cn.renlatix.android.R
import cn.renlatix.android.Module.GlideApp
import cn.renlatix.android.Module.GlideRequests
import cn.renlatix.android.activity.MainActivity
import cn.renlatix.android.fragment.HomeFragment.Adapter.MultiItemType
import cn.renlatix.android.fragment.HomeFragment.Adapter.VIEW_TYPE
import cn.renlatix.android.model.Banner
import cn.renlatix.android.model.Postinsert
import cn.renlatix.android.model.Product
import cn.renlatix.android.model.Review
import cn.renlatix.android.model.ReviewFilterModel
import cn.renlatix.android.service.retrofit.BannerService
import cn.renlatix.android.service.retrofit.PostinsertService
import cn.renlatix.android.service.retrofit.ReviewService
import cn.renlatix.android.ui.layout.AutoScrollBackLayout
import cn.renlatix.android.util.EventUtil
import cn.renlatix.android.util.RetrofitUtil
import cn.renlatix.android.util.ViewUtil

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.util.MultiTypeDelegate
import com.umeng.analytics.MobclickAgent

import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.IOException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Relies on lifecycle order: onCreateView inflates the header views, and onViewCreated wires them
 * up and attaches them through initView.
 */
class HomeFragment : BaseFragment() {
    companion object {
        val TAG = HomeFragment::class.java.simpleName!!
    }

    /**
     * Created in initView from this fragment. Adapter and PostinsertProductListAdapter load row
     * and product images through it with !!, so binding before initView would throw.
     */
    private var glideRequests: GlideRequests? = null

    /**
     * Created in initView and used with !! by goReviewFilter, ReviewConsumer and the load-more
     * callbacks, so none of those may run before initView.
     */
    private var reviewAdapter: Adapter? = null

    //帖子列表
    private var reviewListRecyclerView: RecyclerView? = null

    /**
     * Next review page to request, starting at 1. getNextPageDatas raises it after any response,
     * even one with no body, and goReviewFilter puts it back to 1.
     */
    private var page = 1
    /**
     * Reviews per page. ReviewConsumer inserts a slot after the fifth, tenth and fifteenth review,
     * so a full page of 15 uses all three slots it fetches.
     */
    private val count = 15
    /**
     * Index of the next promotional slot to fetch. getPostinsert reads and advances it, so each
     * page moves it on by three, and goReviewFilter resets it to 0.
     */
    private var postinsertCount = 0

    /**
     * Header views inflated in onCreateView without being attached; initView adds them to
     * reviewAdapter as headers, banner first.
     */
    private var bannerView: View? = null
    private var filterView: View? = null

    /**
     * Tag choices for the second-level grid, appended by initFilterData and displayed by
     * Filter2Adapter.
     */
    private val filterData = arrayListOf<ReviewFilterModel>()

    /**
     * Active filter, where null means no filter. getNextPageDatas turns it into request
     * parameters, and Filter2Adapter compares its name to highlight a tag.
     */
    private var reviewFilterModel: ReviewFilterModel? = null
    /**
     * Kept so getNextPageDatas can rebind the tag grid. It stays null until initFilterView runs,
     * which the safe call there allows for.
     */
    private var filter2Adapter: Filter2Adapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflated against container to get layout params but not attached, since the adapter
        // attaches both views as headers later.
        bannerView = inflater.inflate(R.layout.viewholder_review_banner, container, false)
        filterView = inflater.inflate(R.layout.viewholder_review_filter, container, false)

        val thisView = inflater.inflate(R.layout.fragment_home, container, false)
        reviewListRecyclerView = thisView.findViewById(R.id.reviewListRecyclerView)
        return thisView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<AutoScrollBackLayout>(R.id.scrollback).bindScrollBack()

        initView()
    }

    private fun initFilterView() {
        // Fills filterData before the grid adapter is built from it.
        initFilterData()

        //注册筛选事件
        val allbtn = filterView!!.findViewById<TextView>(R.id.allfilter)
        val pcbtn = filterView!!.findViewById<TextView>(R.id.pcfilter)
        val zxbtn = filterView!!.findViewById<TextView>(R.id.zxfilter)
        val sgbtn = filterView!!.findViewById<TextView>(R.id.sgfilter)
        val recy2 = filterView!!.findViewById<RecyclerView>(R.id.secendrecyv)

        // Each category button highlights itself, resets the other three, hides the tag grid and
        // reloads the list; this one clears the filter.
        EventUtil.click(allbtn) {
            allbtn.setTextColor(resources.getColor(R.color.primary))
            pcbtn.setTextColor(resources.getColor(R.color.colorAccent))
            zxbtn.setTextColor(resources.getColor(R.color.colorAccent))
            sgbtn.setTextColor(resources.getColor(R.color.colorAccent))

            recy2.visibility = View.GONE

            goReviewFilter(null)
        }
        EventUtil.click(pcbtn) {
            pcbtn.setTextColor(resources.getColor(R.color.primary))
            allbtn.setTextColor(resources.getColor(R.color.colorAccent))
            zxbtn.setTextColor(resources.getColor(R.color.colorAccent))
            sgbtn.setTextColor(resources.getColor(R.color.colorAccent))

            recy2.visibility = View.GONE

            // Category filters carry an empty name, so no tag in the grid matches them and
            // Filter2Adapter shows every tag in the accent colour.
            goReviewFilter(ReviewFilterModel(name = "", type = ReviewFilterModel.Type.fenlei, value = "评测"))
        }
        EventUtil.click(zxbtn) {
            zxbtn.setTextColor(resources.getColor(R.color.primary))
            pcbtn.setTextColor(resources.getColor(R.color.colorAccent))
            allbtn.setTextColor(resources.getColor(R.color.colorAccent))
            sgbtn.setTextColor(resources.getColor(R.color.colorAccent))

            recy2.visibility = View.GONE

            // The value holds two comma-separated names and is sent as one encoded string.
            goReviewFilter(ReviewFilterModel(name = "", type = ReviewFilterModel.Type.fenlei, value = "鞋讯,有好货"))
        }
        //视频
        EventUtil.click(sgbtn) {
            sgbtn.setTextColor(resources.getColor(R.color.primary))
            pcbtn.setTextColor(resources.getColor(R.color.colorAccent))
            zxbtn.setTextColor(resources.getColor(R.color.colorAccent))
            allbtn.setTextColor(resources.getColor(R.color.colorAccent))

            recy2.visibility = View.GONE

            goReviewFilter(ReviewFilterModel(name = "", type = ReviewFilterModel.Type.fenlei, value = "视频"))
        }

        // Tags are laid out in four columns that fill vertically.
        recy2.layoutManager = StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL)
        val filter2Adapter = Filter2Adapter(filterData, this)
        this.filter2Adapter = filter2Adapter
        // A tag click clears all four category highlights. The tag's own highlight comes from
        // Filter2Adapter.convert when the grid is rebound.
        filter2Adapter.setOnItemClickListener { adapter, view, position ->
            zxbtn.setTextColor(resources.getColor(R.color.colorAccent))
            pcbtn.setTextColor(resources.getColor(R.color.colorAccent))
            allbtn.setTextColor(resources.getColor(R.color.colorAccent))
            sgbtn.setTextColor(resources.getColor(R.color.colorAccent))

            // Tags are passed as their own model of type biaoqian, so the request uses the tag
            // parameter and the tag's name matches for highlighting.
            goReviewFilter(adapter.getItem(position) as ReviewFilterModel)
        }
        recy2.adapter = filter2Adapter
        //点击更多
        EventUtil.click(filterView!!.findViewById<FrameLayout>(R.id.morefilter), MoreFilterListener(recy2))
    }

    /**
     * The "more" button shows the tag grid, or hides it again when it is shown.
     */
    private class MoreFilterListener(private val recy2: RecyclerView) : (View) -> Unit {
        /**
         * Category clicks also set the grid to GONE, so the next click here shows it again.
         */
        override fun invoke(v: View) {
            recy2.visibility = if (recy2.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    /**
     * Switches the list to filter rfm, or to all reviews for null. State is reset before the fetch
     * so the request asks for page 1 with the new filter and slots restart at index 0. Clearing
     * the adapter first makes the fetched page the first rows under the headers.
     */
    private fun goReviewFilter(rfm: ReviewFilterModel?) {
        this.reviewFilterModel = rfm
        page = 1
        this.postinsertCount = 0
        reviewAdapter!!.setNewData(arrayListOf())
        getNextPageDatas { addReviews(it) }
    }

    private fun initBannerView() {
        // The banner header reserves a fixed fraction of the screen width as its height before any
        // images arrive.
        bannerView!!.minimumHeight = ViewUtil.getPercentScreenWidth(resources, 0.55947137f)
        // Asynchronous; BannerCallback fills the banner when the list arrives, and a failure is
        // ignored, leaving it without slides.
        RetrofitUtil.getDefaultInstance(GsonConverterFactory.create()).create(BannerService::class.java).banners().enqueue(BannerCallback())
    }

    inner class BannerCallback:Callback<ArrayList<Banner>>
    {
        override fun onFailure(call: Call<ArrayList<Banner>>?, t: Throwable?) {
        }
        /**
         * The adapter is set before setData so each slide is filled through fillBannerItem,
         * loading its image with a placeholder colour and a cross-fade.
         */
        override fun onResponse(call: Call<ArrayList<Banner>>?, response: Response<ArrayList<Banner>>?) {
            bannerView!!.findViewById<BGABanner>(R.id.review_banner).run {
                setAdapter(object : BGABanner.Adapter<ImageView, Banner> {
                    override fun fillBannerItem(
                        banner: BGABanner?,
                        itemView: ImageView?,
                        model: Banner?,
                        position: Int
                    ) {
                        GlideApp.with(itemView as View).load(model!!.img)
                            .placeholder(R.color.whitesmoke)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .into(itemView)
                    }
                })
                // An empty tips list gives the banner slides no captions. An error status has no
                // body and leaves the banner empty, as on failure.
                setData(response!!.body() ?: return, ArrayList<String>())
                setDelegate(object : BGABanner.Delegate<View, Any> {
                    override fun onBannerItemClick(
                        banner: BGABanner,
                        itemView: View,
                        model: Any?,
                        position: Int
                    ) {
                        // getNextIntent may return null for a URL it does not handle, and the web
                        // view intent is the fallback.
                        val ni = ViewUtil.getNextIntent((model as Banner).url)
                        startActivity(ni ?: ViewUtil.getWebViewActivityIntent(model.url))
                    }
                })
            }
        }
    }

    private fun initView() {
        // Comes first because the Adapter's convert methods load images through glideRequests.
        glideRequests = GlideApp.with(this)

        reviewAdapter = Adapter(this)
        //初始化
        getNextPageDatas { addReviews(it) }

        reviewListRecyclerView!!.adapter = reviewAdapter

        //点击事件
        reviewAdapter!!.setOnItemClickListener { adapter, view, position ->
            val mit = adapter.getItem(position) as Adapter.MultiItemType
            when (mit.type) {
                Adapter.VIEW_TYPE.PC, Adapter.VIEW_TYPE.ZX -> {
                    val review = mit.data as Review
                    //非跳转
                    if (review.type == Review.Type.renlatix) {
                        // Reviews of type renlatix open in the app by id. Every other review opens
                        // its redirect in the web view.
                        val intent = ViewUtil.getNextIntent("http://m.renlatix.cn/review/" + review.id)
                        startActivity(intent)
                        return@setOnItemClickListener
                    }

                    //否则跳转到H5页面
                    val intent = ViewUtil.getWebViewActivityIntent(review.redirect)
                    startActivity(intent)
                }
                Adapter.VIEW_TYPE.PostinsertImg -> {
                    val pi = mit.data as Postinsert
                    //否则跳转到H5页面
                    val intent = ViewUtil.getNextIntent(pi.url) ?: ViewUtil.getWebViewActivityIntent(pi.url)
                    startActivity(intent)
                }
                else -> {}
            }
        }

        // Tells RecyclerView that content changes do not change its own size, so appending rows
        // does not relayout the list view itself.
        reviewListRecyclerView!!.setHasFixedSize(true)

        //添加banner
        reviewAdapter!!.addHeaderView(bannerView)

        //添加分类筛选
        reviewAdapter!!.addHeaderView(filterView)

        // Called after reviewAdapter exists because its click handlers call goReviewFilter, which
        // uses the adapter.
        initFilterView()

        initBannerView()

        // With loading enabled, reaching the end of the list calls LoadMoreListener. A load ends
        // with loadMoreComplete in ReviewConsumer, or with loadMoreFail on a failed request.
        reviewAdapter!!.setEnableLoadMore(true)

        reviewAdapter!!.setOnLoadMoreListener(LoadMoreListener())

    }

    /**
     * Requests the next page with the current filter and page number.
     */
    inner class LoadMoreListener:BaseQuickAdapter.RequestLoadMoreListener
    {
        override fun onLoadMoreRequested() {
            getNextPageDatas{ reviews ->
                addReviews(reviews)
            }
        }
    }

    /**
     * Null or empty pages return at once and add nothing. Otherwise a dummy value is emitted on a
     * computation thread so ReviewConsumer can make its blocking slot requests off the main
     * thread.
     */
    fun addReviews(reviews: ArrayList<Review>?) {
        if (reviews == null || reviews.isEmpty()) return
        Single.just("").subscribeOn(Schedulers.computation()).subscribe(ReviewConsumer(reviews))
    }

    /**
     * Hands cb to the host activity's UI thread; activity!! throws if the fragment is detached by
     * then.
     */
    fun RunOnMainThread(cb:()->Unit)
    {
        activity!!.runOnUiThread {
            cb()
        }
    }

    /**
     * Receives the reviews of one page; the emitted string is ignored.
     */
    inner class ReviewConsumer(private val reviews:ArrayList<Review>):Consumer<String>
    {

        override fun accept(added: String?) {
            // Three blocking requests are made here on the computation thread, whatever the page
            // size, so postinsertCount moves by three per page. A failing request throws out of
            // accept before any rows are added.
            val postinserts = arrayListOf(
                getPostinsert(),
                getPostinsert(),
                getPostinsert())





            // Row building and addData run on the UI thread because they change the adapter.
            RunOnMainThread {
                var pi = 0
                val nda = ArrayList<MultiItemType>()
                var i = 0
                reviews.forEach {
                    val review = it
                    var ni:MultiItemType
                    // isXiexunRow picks the ZX layout; other reviews use PC.
                    if(review.isXiexunRow)
                    {ni = MultiItemType(VIEW_TYPE.ZX,review)}
                    else
                    {ni = MultiItemType(VIEW_TYPE.PC,review)}
                    nda.add(ni)

                    // every fifth review is followed by the next postinsert, if there is one
                    if((i+1) % 5 == 0 && i != 0)
                    {
                        try{
                            val postinsert = postinserts[pi++]!!
                            // Image slots get the single-image row; any other type is shown as a
                            // product-list row.
                            if(postinsert.type == Postinsert.Type.img) {
                                nda.add(MultiItemType(VIEW_TYPE.PostinsertImg, postinsert))
                            }else{
                                nda.add(MultiItemType(VIEW_TYPE.PostinsertProductList,postinsert))
                            }
                        }catch (e:Exception){}

                    }
                    i++
                }

                // Appends after the existing rows, then loadMoreComplete lets the next load be
                // requested.
                reviewAdapter!!.addData(nda)
                reviewAdapter!!.loadMoreComplete()


            }
        }

    }

    @Throws(IOException::class)
    fun getPostinsert(): Postinsert {
        val r = RetrofitUtil.getDefaultInstance(GsonConverterFactory.create()).create(PostinsertService::class.java).get(postinsertCount).execute().body()!!
        r.q = postinsertCount
        ++postinsertCount
        return r
    }

    /**
     * Builds the query from reviewFilterModel and requests page number page with count items. Each
     * filter type fills only its own parameter and leaves the other empty; with no filter both are
     * empty. The callback receives the body, which may be null.
     */
    fun getNextPageDatas(callback: (ArrayList<Review>?) -> Unit) {
        // Rebinds the tag grid before the request goes out, so its highlight follows the current
        // filter.
        filter2Adapter?.notifyDataSetChanged()

        var fenlei = ""
        var biaoqian = ""
        if (reviewFilterModel != null) {
            if (reviewFilterModel!!.type == ReviewFilterModel.Type.fenlei)
                // The value is encoded from its UTF-8 bytes. DEFAULT mode also ends the encoded
                // text with a line break.
                fenlei = Base64.encodeToString(reviewFilterModel!!.value!!.toByteArray(), Base64.DEFAULT)
            else if (reviewFilterModel!!.type == ReviewFilterModel.Type.biaoqian)
                biaoqian = Base64.encodeToString(reviewFilterModel!!.value!!.toByteArray(), Base64.DEFAULT)
        }

        RetrofitUtil.getDefaultInstance(GsonConverterFactory.create()).create(ReviewService::class.java).list(count, page, fenlei, biaoqian).enqueue(object : Callback<ArrayList<Review>> {
            override fun onFailure(call: Call<ArrayList<Review>>?, t: Throwable?) {
                Log.e(javaClass.simpleName, "initData", t)
                // Marks the load as failed and leaves page unchanged, so the next request asks for
                // the same page.
                reviewAdapter!!.loadMoreFail()
            }

            override fun onResponse(call: Call<ArrayList<Review>>?, response: Response<ArrayList<Review>>?) {
                // The page advances on any response before the body is read, so an error status
                // still moves on to the next page number.
                ++this@HomeFragment.page
                callback(response!!.body())
            }
        })
    }

    /**
     * Each tag's name is its label and should be unique, because highlighting matches by name. The
     * value is what gets encoded and sent as the tag parameter.
     */
    private fun initFilterData() {
        filterData.add(ReviewFilterModel(name = "AIR JORDAN", type = ReviewFilterModel.Type.biaoqian, value = "jordan"))
        filterData.add(ReviewFilterModel(name = "安踏", type = ReviewFilterModel.Type.biaoqian, value = "安踏"))
        filterData.add(ReviewFilterModel(name = "李宁", type = ReviewFilterModel.Type.biaoqian, value = "李宁"))
        filterData.add(ReviewFilterModel(name = "实战篮球鞋", type = ReviewFilterModel.Type.biaoqian, value = "实战篮球鞋"))
        filterData.add(ReviewFilterModel(name = "喷/泡", type = ReviewFilterModel.Type.biaoqian, value = "penpao"))
        filterData.add(ReviewFilterModel(name = "跑鞋", type = ReviewFilterModel.Type.biaoqian, value = "跑鞋"))
        filterData.add(ReviewFilterModel(name = "其他经典", type = ReviewFilterModel.Type.biaoqian, value = "其他经典"))
    }

    override fun onResume() {
        super.onResume()
        // These page-tracking calls are paired with onPageEnd and onPause in onPause.
        MobclickAgent.onPageStart("首页")
        MobclickAgent.onResume(context)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("首页")
        MobclickAgent.onPause(this.context)

        try {
            // Frees Glide's memory cache when the page leaves the screen. Any exception, including
            // the one context!! throws on a null context, is swallowed.
            GlideApp.get(context!!).clearMemory()
        } catch(ex: Exception) {
        }
    }

    /**
     * Tag cell whose highlight comes from the model's own isselect flag rather than from the
     * fragment's filter.
     */
    private class Filter3Adapter : BaseQuickAdapter<ReviewFilterModel, BaseViewHolder>(arrayListOf()) {
        override fun convert(helper: BaseViewHolder?, item: ReviewFilterModel?) {
            (helper!!.itemView as TextView).text = item!!.name
            if (item.isselect)
                (helper.itemView as TextView).setTextColor(helper.itemView.resources.getColor(R.color.primary))
        }

        /**
         * Cells are plain TextViews built in code: full width, 80 pixels tall, with a 20-pixel
         * bottom margin and centred 12sp text.
         */
        override fun onCreateDefViewHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder {
            val textView = TextView(mContext)
            textView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 80).apply {
                bottomMargin = 20
                gravity = Gravity.CENTER
            }
            textView.gravity = Gravity.CENTER
            textView.textSize = 12f
            return BaseViewHolder(textView)
        }
    }

    /**
     * Grid of tag cells. It holds the fragment so it can read reviewFilterModel while binding.
     */
    private class Filter2Adapter(data: ArrayList<ReviewFilterModel>, private val homeFragment: HomeFragment) : BaseQuickAdapter<ReviewFilterModel, BaseViewHolder>(data) {


        override fun convert(helper: BaseViewHolder?, item: ReviewFilterModel?) {
            (helper!!.itemView as TextView).text = item!!.name

            // A cell is highlighted when its name equals the active filter's name. Every other
            // cell is set back to the accent colour, which matters because cells are recycled.
            if (homeFragment.reviewFilterModel != null && item.name == homeFragment.reviewFilterModel!!.name) {
                (helper.itemView as TextView).setTextColor(helper.itemView.resources.getColor(R.color.primary))
            } else
                (helper.itemView as TextView).setTextColor(helper.itemView.resources.getColor(R.color.colorAccent))
        }

        override fun onCreateDefViewHolder(parent: ViewGroup?, viewType: Int): BaseViewHolder {
            val textView = TextView(mContext)
            // Cells are 100 pixels tall with a 20-pixel bottom margin and the default text size.
            textView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100).apply {
                bottomMargin = 20
                gravity = Gravity.CENTER
            }
            textView.gravity = Gravity.CENTER

            return BaseViewHolder(textView)
        }
    }

    //评测列表adapter
    class Adapter(val fragment: HomeFragment) : BaseQuickAdapter<Adapter.MultiItemType, BaseViewHolder>(arrayListOf()) {

        /**
         * Appends each product of a fetched page to the slot's product adapter. An error status or
         * a missing list adds nothing, and failures are only logged.
         */
        class PostinsertCallback(private val postinsertProductListAdapter:PostinsertProductListAdapter):Callback<Postinsert>
        {
            override fun onFailure(call: Call<Postinsert>?, t: Throwable?) {
                Log.e(javaClass.simpleName,"addPostinsertProductList",t)
            }

            override fun onResponse(call: Call<Postinsert>?, response: Response<Postinsert>?) {
                // An error status, or a body without a list, adds nothing.
                val list = response!!.body()?.list ?: return
                for(li in list)
                {
                    postinsertProductListAdapter.addData(li)
                }
            }
        }

        /**
         * Posted from convert so it runs after listcontainer is laid out and has a width for
         * sizing product cells. Each bind creates a fresh product adapter and loads into it from
         * page 1.
         */
        inner class ConvertRunnable(private val listcontainer:LinearLayout, private val helper:BaseViewHolder?, private val postinsert:Postinsert):
            Runnable
        {
            override fun run() {
                val postinsertProductListAdapter = PostinsertProductListAdapter(listcontainer.width,fragment)

                postinsertProductListAdapter.setOnItemClickListener { adapter, view, position ->
                    val pro = adapter.getItem(position) as Product
                    // Product clicks use getNextIntent alone, without the web view fallback used
                    // for banners and image slots.
                    fragment.startActivity(ViewUtil.getNextIntent(pro.url))
                }

                helper!!.itemView.findViewById<RecyclerView>(R.id.postinsertProductListRecyclerView)
                .apply {
                    setLayoutManager(LinearLayoutManager(helper!!.itemView.context,RecyclerView.HORIZONTAL,false))
                    setAdapter(postinsertProductListAdapter)
                    setHasFixedSize(false)
                    setNestedScrollingEnabled(false)
                    setHorizontalScrollBarEnabled(true)

                    postinsertProductListAdapter.run {
                        // Loads the first product page. addPostinsertProductList bumps
                        // postinsert.page, so the next call asks for page 2.
                        addPostinsertProductList(postinsert,this)
                    }

                    // load more products whenever scrolling stops
                    addOnScrollListener(object: RecyclerView.OnScrollListener()
                    {
                        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                            super.onScrollStateChanged(recyclerView, newState)
                            if(newState == RecyclerView.SCROLL_STATE_IDLE)
                            {
                                postinsertProductListAdapter.run {
                                    addPostinsertProductList(postinsert,this)
                                }

                            }
                        }
                    })
                }
            }
        }

        /**
         * Tells the adapter which registered layout a row uses, based on its VIEW_TYPE.
         */
        class ItemTypeDelegate:MultiTypeDelegate<MultiItemType>() {
            override fun getItemType(t: MultiItemType?): Int {
                return t!!.type.itemViewType
            }
        }

        /**
         * The itemViewType values are the keys registered in init and matched in convert, so they
         * must stay distinct.
         */
        enum class VIEW_TYPE(var itemViewType: Int) {
            PC(0),
            ZX(1),
            PostinsertImg(2),
            PostinsertProductList(3);
        }


        /**
         * Maps each view type to its row layout. The delegate has to be set before registering,
         * since multiTypeDelegate is read right after.
         */
        init {
            setMultiTypeDelegate(ItemTypeDelegate())
            multiTypeDelegate.registerItemType(VIEW_TYPE.PC.itemViewType, R.layout.viewholder_review_pc)
            multiTypeDelegate.registerItemType(VIEW_TYPE.ZX.itemViewType, R.layout.viewholder_review_zx)
            multiTypeDelegate.registerItemType(VIEW_TYPE.PostinsertImg.itemViewType, R.layout.viewholder_postinsert_img)
            multiTypeDelegate.registerItemType(VIEW_TYPE.PostinsertProductList.itemViewType, R.layout.viewholder_postinsert_productlist)
        }


        /**
         * Binds in two passes keyed on view type: the first sizes and loads the main image of
         * review rows, and the second fills texts and binds the promotional rows.
         */
        override fun convert(helper: BaseViewHolder?, item: MultiItemType?) {

            //设置图片
            when (helper!!.itemViewType) {
                VIEW_TYPE.PC.itemViewType -> {
                    val review = item!!.data as Review
                    val imgV = helper.itemView.findViewById<ImageView>(R.id.phoneImg)
                    // Posting waits for layout so imgV.width is known. Example: for a
                    // 1000-pixel-wide image view, a review whose phoneImage equals image gets 560
                    // pixels of height, and any other review gets 220.
                    imgV.post {
                        if (review.phoneImage == review.image)
                            imgV.layoutParams.height = (imgV.width * 0.56).toInt()
                        else
                            imgV.layoutParams.height = (imgV.width * 0.22).toInt()

                        // The URL gets a width parameter equal to the window width, and Glide is
                        // asked for the same width.
                        fragment.glideRequests!!.load(review.phoneImg + "?imageView2/2/w/" + fragment.activity!!.window.decorView.width)
                                .placeholder(R.color.whitesmoke)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .override(fragment.activity!!.window.decorView.width)
                                .into(imgV)
                    }
                }
                VIEW_TYPE.ZX.itemViewType -> {
                    val review = item!!.data as Review
                    val imgV = helper.itemView.findViewById<ImageView>(R.id.phoneImg)
                    imgV.post {
                        // ZX rows use the 0.56 ratio whatever their images are.
                        imgV.layoutParams.height = (imgV.width * 0.56).toInt()
                        fragment.glideRequests!!.load(review.phoneImg + "?imageView2/2/w/" + fragment.activity!!.window.decorView.width)
                                .placeholder(R.color.whitesmoke)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .override(fragment.activity!!.window.decorView.width)
                                .into(imgV)
                    }
                }
            }
            //设置数据
            when (helper.itemViewType) {
                VIEW_TYPE.PC.itemViewType, VIEW_TYPE.ZX.itemViewType -> {
                    val review = item!!.data as Review
                    helper.itemView.findViewById<TextView>(R.id.postTitle).text = review.postTitle
                    // The description is HTML and is rendered as styled text.
                    helper.itemView.findViewById<TextView>(R.id.descview).text = Html.fromHtml(review.description)
                    helper.itemView.findViewById<TextView>(R.id.rcount).text = review.readCount.toString()
                    helper.itemView.findViewById<TextView>(R.id.ccoung).text = review.commentCount
                    helper.itemView.findViewById<TextView>(R.id.zcount).text = review.praiseCount.toString()
                    helper.itemView.findViewById<TextView>(R.id.releasedate).text = review.postDate
                }
                VIEW_TYPE.PostinsertImg.itemViewType -> {
                    val pi = item!!.data as Postinsert
                    val imgV = helper.itemView.findViewById<ImageView>(R.id.postinsertImg)
                    imgV.post {
                        // Image slots are 0.36 of their width tall, for example 360 pixels at 1000
                        // wide.
                        imgV.layoutParams.height = (imgV.width * 0.36).toInt()
                        fragment.glideRequests!!.load(pi.img + "?imageView2/2/w/" + fragment.activity!!.window.decorView.width)
                                .placeholder(R.color.whitesmoke)
                                .override(fragment.activity!!.window.decorView.width)
                                .into(imgV)
                    }
                }
                VIEW_TYPE.PostinsertProductList.itemViewType -> {
                    val postinsert = item!!.data as Postinsert
                    // Resets product paging on each bind, so a rebound row loads again from page 1
                    // into a new adapter.
                    postinsert.page = 1
                    helper.itemView.findViewById<TextView>(R.id.postinserttitle).text = postinsert.title
                    //设置内容
                    val listcontainer = helper.itemView.findViewById<LinearLayout>(R.id.listcontainer)
                    val view = helper.itemView.findViewById<RecyclerView>(R.id.postinsertProductListRecyclerView)
                    // The height is 30% of the window width plus 50 pixels; a 1080-pixel window
                    // gives 324 + 50 = 374.
                    view.layoutParams.height = (fragment.activity!!.window.decorView.width * 0.3f).toInt() + 50

                    // Product cells need the container's measured width, which exists only after
                    // layout, hence the post.
                    listcontainer.post(ConvertRunnable(listcontainer, helper, postinsert))

                    //设置点击事件
                    EventUtil.click(helper.itemView.findViewById<TextView>(R.id.morebtn)) {
                        (fragment.activity as MainActivity).goProductFilter(postinsert.listUrl!!)
                    }
                }
            }
        }

        /**
         * Requests page postinsert.page of the slot at index postinsert.q, then increments page,
         * so consecutive calls fetch pages 1, 2, 3 and so on.
         */
        fun addPostinsertProductList(postinsert: Postinsert, postinsertProductListAdapter: PostinsertProductListAdapter) {
            val service = RetrofitUtil.getDefaultInstance(GsonConverterFactory.create()).create(PostinsertService::class.java)
            service.get(postinsert.q, postinsert.page++).enqueue(PostinsertCallback(postinsertProductListAdapter))
        }

        /**
         * Pairs a row type with its data: a Review for PC and ZX rows, and a Postinsert for the
         * other two. convert casts data according to type.
         */
        class MultiItemType(type: Adapter.VIEW_TYPE, data: Any) {
            var type = type
            var data = data
        }


        /**
         * Product cells in a horizontal row, each 30% of the container width measured in
         * ConvertRunnable.
         */
        class PostinsertProductListAdapter(private val listContainerWidth: Int, private val fragment: HomeFragment) : BaseQuickAdapter<Product, BaseViewHolder>(R.layout.viewholder_postinsert_product) {
            override fun convert(helper: BaseViewHolder?, item: Product?) {
                // Example: a 1000-pixel container gives 300-pixel cells, and images are scaled to
                // 300 by 300.
                val cowidth = (listContainerWidth * 0.3f).toInt()
                helper!!.itemView.layoutParams = ViewGroup.LayoutParams(cowidth, ViewGroup.LayoutParams.WRAP_CONTENT)

                val imgV = helper.itemView.findViewById<ImageView>(R.id.img)

                // The first image request asks for a third of the window width. If it fails, a
                // second URL built from the product's cid is tried at the cell width.
                fragment.glideRequests!!
                        .load("" + item!!.img + "?imageView2/2/w/" + fragment.activity!!.window.decorView.width / 3)
                        .placeholder(R.color.whitesmoke)
                        .error(fragment.glideRequests!!.load("http://m.app.example/images/product" + item.cid + ".jpg?imageView2/2/w/" + cowidth))
                        .override(cowidth, cowidth)
                        .into(imgV)

                helper.itemView.findViewById<TextView>(R.id.name).text = item.name
                helper.itemView.findViewById<TextView>(R.id.listp).text = item.listprice
                // A sale price shows the sale block with its first part, so "199-299" gives "199",
                // and strikes through the list price. paintFlags is replaced rather than combined.
                if (item.saleprice != null && item.saleprice!!.isNotEmpty()) {
                    helper.itemView.findViewById<TextView>(R.id.salepp).visibility = View.VISIBLE
                    helper.itemView.findViewById<TextView>(R.id.salep).text = item.saleprice!!.split("-")[0]
                    //显示删除线
                    helper.itemView.findViewById<TextView>(R.id.listp).paintFlags = Paint.STRIKE_THRU_TEXT_FLAG
                }
            }
        }
    }
}
