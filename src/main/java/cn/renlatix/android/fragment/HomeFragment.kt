package cn.renlatix.android.fragment

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import cn.bingoogolapple.bgabanner.BGABanner
import cn.renlatix.android.Module.GlideApp
import cn.renlatix.android.R
import cn.renlatix.android.fragment.HomeFragment.Adapter.MultiItemType
import cn.renlatix.android.fragment.HomeFragment.Adapter.VIEW_TYPE
import cn.renlatix.android.model.Banner
import cn.renlatix.android.model.Postinsert
import cn.renlatix.android.model.Product
import cn.renlatix.android.model.Review
import cn.renlatix.android.util.ViewUtil
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.util.MultiTypeDelegate
import io.reactivex.functions.Consumer
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeFragment : CommonHeadFragment()
{

    override fun getPT(): String { return "homefragment" }
    override fun generateRoot():ViewGroup { return ViewUtil.inflate(R.layout.root_fragment_home) as ViewGroup }


    /**
     * The order matters. initBannerView runs while reviewAdapter is still null, so its header add
     * is skipped and initView adds bannerView instead. renderData's callback dereferences
     * reviewAdapter, so initView must have run before the first page arrives.
     */
    override fun handlePTCreated()
    {
        initBannerView()
        renderData()
        initView()
    }


    fun RunOnMainThread(cb:()->Unit)
    {
        queue.runOnMain {
            cb()
        }
    }


    fun initBannerView()
    {
        // The adapter is null on the first call, so this is skipped there.
        if(reviewAdapter != null)
            reviewAdapter!!.addHeaderView(bannerView)

        Retrofit.getApi("/api", ContentType.TYPE_JSON).getCommonBanner("home")
            .enqueue(BannerCallback())
    }



    /**
     * This is the page number passed to getNextPage. It starts at 1 and advances only in the
     * result callback, so a second request sent before the first returns asks for the same page.
     */
    var _idx = 1

    fun renderData()
    {
        getNextPageDatas { reviews ->
            addReviews(reviews)
            // This runs before the posted ReviewConsumer, whose loadMoreComplete comes afterwards.
            reviewAdapter!!.loadMoreEnd()
        }
    }

    fun getNextPageDatas(cb:(reviews:ArrayList<Review>?)->Unit)
    {
        helpRequest("getNextPageReviews",{
            Retrofit.getApi("/api",ContentType.TYPE_JSON).getNextPage(_idx)
        }) { reviews->
            _idx++
            cb(reviews)
        }
    }




    fun addReviews(reviews:ArrayList<Review>?)
    {
        queue.post {
            // A null result becomes an empty list, so loadMoreComplete still runs.
            ReviewConsumer(reviews ?: ArrayList()).accept("")
        }
    }





    var bannerView:View? = null
    var reviewAdapter:Adapter? = null



    inner class BannerCallback:Callback<ArrayList<Banner>>
    {
        /**
         * On failure, the banner keeps no data.
         */
        override fun onFailure(call: Call<ArrayList<Banner>>?, t: Throwable?) {
        }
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
                // An empty tips list gives the banner slides no captions. A null body throws here.
                setData(response!!.body(), ArrayList<String>())
                setDelegate(object : BGABanner.Delegate<View, Any> {
                    override fun onBannerItemClick(
                        banner: BGABanner,
                        itemView: View,
                        model: Any?,
                        position: Int
                    ) {
                        // When getNextIntent returns null, the banner URL opens in the web view
                        // activity.
                        val ni = ViewUtil.getNextIntent((model as Banner).url)
                        startActivity(ni ?: ViewUtil.getWebViewActivityIntent(model.url))
                    }
                })
            }
        }
    }




    inner class ReviewConsumer(private val reviews:ArrayList<Review>):Consumer<String>
    {

        override fun accept(added: String?) {
            // These are built before the hop to the main thread, so the three getPostinsert calls
            // run on whatever thread invoked accept.
            val postinserts = arrayListOf(
                getPostinsert(),
                getPostinsert(),
                getPostinsert())





            RunOnMainThread {
                var pi = 0
                val nda = ArrayList<MultiItemType>()
                var i = 0
                reviews.forEach {
                    val review = it
                    var ni:MultiItemType
                    // The explicit == true check means a null flag is treated as PC.
                    if(review.isXiexun_2 == true)
                    {ni = MultiItemType(VIEW_TYPE.ZX,review)}
                    else
                    {ni = MultiItemType(VIEW_TYPE.PC,review)}
                    nda.add(ni)

                    // every fifth review is followed by the next postinsert, if there is one
                    if((i+1) % 5 == 0 && i != 0)
                    {
                        // Only three postinserts are fetched per page, so reviews 5, 10 and 15
                        // each get one. At review 20, pi is 3, the lookup throws, and the catch
                        // adds nothing. A null postinsert is skipped the same way.
                        try{
                            val postinsert = postinserts[pi++]!!
                            if(postinsert.type == Postinsert.Type.img) {
                                nda.add(MultiItemType(VIEW_TYPE.PostinsertImg, postinsert))
                            }else{
                                nda.add(MultiItemType(VIEW_TYPE.PostinsertProductList,postinsert))
                            }
                        }catch (e:Exception){}

                    }
                    i++
                }

                reviewAdapter!!.addData(nda)
                reviewAdapter!!.loadMoreComplete()


            }
        }

    }



    fun initView()
    {
        reviewAdapter = Adapter(this).apply {
            layoutManager = LinearLayoutManager(activity!!,RecyclerView.VERTICAL,false)
            setOnLoadMoreListener(LoadMoreListener(),layout_body)
            addHeaderView(bannerView!!)

            // Resets the surrounding scroll to the top after the list is attached.
            nestedScrollView!!.scrollY = 0
        }.also{
            layout_body.adapter = it
        }

    }

    inner class LoadMoreListener:BaseQuickAdapter.RequestLoadMoreListener
    {
        override fun onLoadMoreRequested() {
            getNextPageDatas{ reviews ->
                addReviews(reviews)
            }
        }
    }


    /**
     * The adapter starts with no data, and rows are appended through addData.
     */
    class Adapter(val fragment: HomeFragment) : BaseQuickAdapter<MultiItemType, BaseViewHolder>(null)
    {

        class PostinsertCallback(private val postinsertProductListAdapter:PostinsertProductListAdapter):Callback<Postinsert>
        {
            override fun onFailure(call: Call<Postinsert>?, t: Throwable?) {
                Log.e(javaClass.simpleName,"addPostinsertProductList",t)
            }

            override fun onResponse(call: Call<Postinsert>?, response: Response<Postinsert>?) {
                // A null body or list throws inside this callback.
                val list = response!!.body()!!.list!!
                for(li in list)
                {
                    postinsertProductListAdapter.addData(li)
                }
            }
        }

        inner class ConvertRunnable(private val listcontainer:LinearLayout, private val helper:BaseViewHolder?, private val postinsert:Postinsert):
            Runnable
        {
            override fun run() {
                // listcontainer.width is read when run executes and is 0 until the container has
                // been laid out.
                val postinsertProductListAdapter = PostinsertProductListAdapter(listcontainer.width,fragment)

                postinsertProductListAdapter.setOnItemClickListener { adapter, view, position ->
                    val pro = adapter.getItem(position) as Product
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
                        // The first batch loads at once. Later batches load each time scrolling
                        // stops.
                        addPostinsertProductList(postinsert,this)
                    }

                    // load more products whenever scrolling stops
                    addOnScrollListener(object: RecyclerView.OnScrollListener()
                    {
                        override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                            super.onScrollStateChanged(recyclerView, newState)
                            // 0 is RecyclerView.SCROLL_STATE_IDLE.
                            if(newState ==  0)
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

        class ItemTypeDelegate:MultiTypeDelegate<MultiItemType>() {
            override fun getItemType(t: MultiItemType?): Int {
                // The row view type comes from the item's VIEW_TYPE, and a null item throws.
                return t!!.type.itemViewType
            }
        }


    }


}
