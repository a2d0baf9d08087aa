/*
 * A search screen that first shows suggested query tags fetched through Retrofit, then, on a
 * keyboard search action or a tag tap, hides that pre-search panel and loads a results page in a
 * WebView. The query is placed in the page's path, URI-encoded and then Base64-encoded. Tapping
 * the input returns to the pre-search panel and stops and blanks the current results page. The
 * results page can call back through a JavaScript bridge to open a native filter sheet, and the
 * chosen filter is pushed into the page by loading a javascript: URL. resultWebView is the state
 * the methods share: it stays null until the first search, so the reset steps in goSearch and
 * goPreSearch are wrapped in try/catch.
 */
package cn.renlatix.android.activity

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import cn.renlatix.android.R
import cn.renlatix.android.model.Product
import cn.renlatix.android.service.retrofit.SearchService
import cn.renlatix.android.util.Const
import cn.renlatix.android.util.EventUtil
import cn.renlatix.android.util.RetrofitUtil
import cn.renlatix.android.util.ToastUtil
import cn.renlatix.android.util.ViewUtil
import cn.renlatix.android.util.WebChromeClient
import cn.renlatix.android.util.WebViewJsApi
import cn.renlatix.android.util.WebViewUtil
import com.bumptech.glide.Glide
import com.google.android.flexbox.FlexboxLayout
import com.tencent.smtt.sdk.WebView
import com.umeng.analytics.MobclickAgent
import com.vondear.rxtools.RxKeyboardTool
import org.apache.commons.codec.binary.Base64
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.converter.gson.GsonConverterFactory

class SearchActivity : BaseActivity() {
    /**
     * Assigned only in goSearch, so it is null before the first search.
     */
    var resultWebView:WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        initView()
        initQueryWords()
        initEvent()
    }

    private fun initView(){
        Glide.with(this)
                .load("http://m.store.example/images/search/search.png")
                .into(findViewById<ImageView>(R.id.query_search_icon))
        // Toggles the soft keyboard for the query input as soon as the screen opens.
        RxKeyboardTool.toggleSoftInput(this,findViewById(R.id.query_input))

    }


    private fun initEvent(){
        EventUtil.click(findViewById(R.id.query_cancel_text)){
            RxKeyboardTool.hideSoftInput(this)
            finish()
        }
        // Tapping the input, not only cancelling, sends the screen back to the suggestion panel.
        EventUtil.click(findViewById<EditText>(R.id.query_input)){
            goPreSearch()
        }
        findViewById<EditText>(R.id.query_input).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the IME search action starts a search, but every editor action is consumed
                // because the listener returns true.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    goSearch(findViewById<EditText>(R.id.query_input).text.toString())
                }
                return true
            }
        })
    }

    private fun goSearch(queryText:String){
        try {
            // Clears the previous results page. Before the first search resultWebView is null, so
            // the !! throws and the empty catch skips the whole reset.
            resultWebView!!.stopLoading()
            resultWebView!!.clearHistory()
            resultWebView!!.loadUrl("about:blank")
            resultWebView!!.pauseTimers()
        }catch (e:Exception){
        }
        // Writes the query into the input so that a tapped tag appears in the box. For typed text
        // this changes nothing.
        findViewById<EditText>(R.id.query_input).text.replace(0, findViewById<EditText>(R.id.query_input).text.length, queryText)
        val q = try{
            queryText.trim()
        } catch (e:Exception){
            queryText
        }
        // Whitespace-only input such as "  " trims to "", shows a toast asking for a keyword, and
        // leaves both panels as they are.
        if (q.length <= 0) {
            ToastUtil.SHORT(this, "请输入关键词")
            return
        }
        findViewById<RelativeLayout>(R.id.search_pre_result_containe).visibility = View.GONE
        findViewById<WebView>(R.id.search_result_webview).visibility = View.VISIBLE
        // For example, q is URI-encoded, its bytes are Base64-encoded, and the result is appended
        // to M_HOST + "/search/result/" with searchBar=false. Progress is shown as newProgress %
        // 100, so a value of 100 sets the bar back to 0.
        resultWebView = WebViewUtil.getDefaultWebView(window.decorView, this, R.id.search_result_webview,
                Const.M_HOST + "/search/result/" + String(Base64.encodeBase64(Uri.encode(q).toByteArray())) + "?searchBar=false", irfreshable = false,
                webChromeClient = WebChromeClient { newProgress -> findViewById<ProgressBar>(R.id.pbar).progress = newProgress % 100 },
                jsInterface = object : WebViewJsApi(){
                    @JavascriptInterface
                    fun showProductFilter(){
                        // The filter sheet receives the same encoded query. Only the third
                        // callback, which gets name, saleType and the selected ids, does anything.
                        ViewUtil.showProductScreen(this@SearchActivity,window.decorView,String(Base64.encodeBase64(Uri.encode(q).toByteArray())), {

                        }, {

                        }, {name, saleType, searchs ->

                            var searchStr = ""
                            // Ids 3 and 7 become "3,7," and then "3,7" after the trailing comma is
                            // cut. An empty list makes substring(0, -1) throw, which is caught,
                            // leaving "".
                            try{
                                for(searchId in searchs){
                                    searchStr += ("" + searchId + ",")
                                }
                                searchStr = searchStr.substring(0,searchStr.length - 1)
                            } catch (e:Exception){}

                            // Passes the ids to the page, then clicks the first element of that
                            // class for all or the second for onsale. Any other sale type loads
                            // nothing.
                            when(saleType){
                                Product.SaleType.all ->  resultWebView!!.loadUrl("javascript:changeProductSearch(\""+searchStr+"\");$($('.oiwoeirpkfw')[0]).trigger('click')")
                                Product.SaleType.onsale -> resultWebView!!.loadUrl("javascript:changeProductSearch(\""+searchStr+"\");$($('.oiwoeirpkfw')[1]).trigger('click')")
                            }
                        })
                    }

                    @JavascriptInterface
                    fun clearProductFilter(){
                        // The WebView call is posted through RunOnMainThread instead of running
                        // directly inside the bridge method.
                        RunOnMainThread{
                            resultWebView!!.loadUrl("javascript:changeProductSearch(\"\");$($('.oiwoeirpkfw')[0]).trigger('click')")
                        }
                    }
                })
        // Drops focus and forces the keyboard closed so the results page is not covered.
        findViewById<EditText>(R.id.query_input).clearFocus()

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(window.decorView.windowToken, 0) //强制隐藏键盘
    }

    private fun goPreSearch(){
        try {
            resultWebView!!.stopLoading()
            resultWebView!!.clearHistory()
            resultWebView!!.loadUrl("about:blank")
            resultWebView!!.pauseTimers()
        }catch (e:Exception){
        }

        findViewById<RelativeLayout>(R.id.search_pre_result_containe).visibility = View.VISIBLE
        findViewById<WebView>(R.id.search_result_webview).visibility = View.GONE
    }

    private fun initQueryWords(){
        // Suggestions are requested once, from onCreate. A failure is only logged, so the tag area
        // stays empty.
        RetrofitUtil.create(SearchService::class.java,GsonConverterFactory.create()).searchquery().enqueue(object : Callback<List<String>> {
            override fun onFailure(call: Call<List<String>>?, t: Throwable?) {
                Log.e(javaClass.simpleName,"",t)
            }

            override fun onResponse(call: Call<List<String>>?, response: Response<List<String>>?) {
                // Views are added through RunOnMainThread rather than directly from the Retrofit
                // callback.
                RunOnMainThread {
                    // Each suggested query becomes a tappable tag that runs goSearch with its
                    // text.
                    // an error status has no body and adds no tags
                    response!!.body()?.forEach {
                        findViewById<FlexboxLayout>(R.id.query_tab_flexbox).addView(createQueryTextView(it))

                    }
                }
            }

        })
    }

    /**
     * Builds one suggestion tag: 15-pixel right and bottom margins (raw pixels, not dp), 18sp
     * white text on the shape_query_item background. Tapping it searches for its own text.
     */
    fun createQueryTextView(query:String):View{
        val textView = TextView(this@SearchActivity)
        val lp = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.rightMargin = 15
        lp.bottomMargin = 15
        textView.layoutParams = lp
        textView.text = query
        textView.textSize = 18f
        textView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                goSearch(query)
            }
        })
        textView.setTextColor(getResources().getColor(R.color.white))
        textView.background = getResources().getDrawable(R.drawable.shape_query_item)
        return textView
    }

    override fun onResume() {
        super.onResume()
        // Starts page tracking under the search page name. onPause ends it, so each resume is
        // paired with a pause.
        MobclickAgent.onPageStart("搜索") //统计页面
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("搜索") //统计页面
        MobclickAgent.onPause(this)
    }
}
