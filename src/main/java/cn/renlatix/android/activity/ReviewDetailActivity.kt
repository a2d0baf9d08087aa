/*
 * Shows one review: it fetches the review record by the id passed in the intent, then loads the
 * review's mobile web page into a WebView and wires the like, collection and comment buttons. The
 * fetched Review is the shared state: sharing, the status checks, every button handler and comment
 * submission read review!!.id. The order matters: onCreate's response handler sets review first,
 * then runs doLoginUserCheck if a user is logged in, then initEvent. Every server call goes
 * through Retrofit services and is authenticated with the current user's token.
 */
package cn.renlatix.android.activity

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.util.ArrayMap
import android.text.InputFilter
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.Toast

import cn.renlatix.android.R
import cn.renlatix.android.model.Review
import cn.renlatix.android.model.User
import cn.renlatix.android.service.retrofit.CollectionService
import cn.renlatix.android.service.retrofit.ReviewService
import cn.renlatix.android.util.Const
import cn.renlatix.android.util.EventUtil
import cn.renlatix.android.util.LoginUtil
import cn.renlatix.android.util.RetrofitUtil
import cn.renlatix.android.util.UrlUtil
import cn.renlatix.android.util.WebChromeClient
import cn.renlatix.android.util.WebViewJsApi
import cn.renlatix.android.util.WebViewUtil

import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.tencent.smtt.sdk.WebView
import com.umeng.analytics.MobclickAgent
import com.xyzlf.share.library.bean.ShareEntity

import kotlin.text.Charsets

import kotlinx.android.synthetic.main.activity_review_detail.*

import org.apache.commons.codec.binary.Base64

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.converter.gson.GsonConverterFactory

class ReviewDetailActivity : BaseActivity() {

    /**
     * Created anew each time the comment button is used; the submit handler reads this field to
     * dismiss the popup after a successful post.
     */
    var commentPopupWindow: PopupWindow? = null;

    /**
     * Stays null until the review request succeeds.
     */
    var webView: WebView? = null;
    /**
     * Builds the share card from the loaded review; called before the review arrives, the review!!
     * reads throw. The image URL is the formatted review image with a fixed query suffix appended.
     */
    override fun defaultShareEntity(): ShareEntity? {
        val postName = review!!.postName;
        val desc = review!!.postName;
        val url = "http://www.reviews.example/review/${review!!.id}";
        val imgUrl = UrlUtil.formatChinese(review!!.image) + "?imageView2/2/w/250";

        return ShareEntity(postName, desc, url, imgUrl);
    }

    /**
     * Null until the info request returns a body; every review!! read in this class depends on it.
     */
    var review: Review? = null;


    /**
     * Everything after the layout setup waits on the review request, so the page stays blank if
     * that request fails.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review_detail)
        setSupportActionBar(default_toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true);
        EventUtil.toolBarNavigationOnClick(default_toolbar) {
            finish();
        }
        Glide.with(this).load(Const.M_HOST + "/images/comment.png").into(review_fbpl_imageview);
        // The starting intent must carry this extra; a missing id makes the cast to String throw
        // before any request is made.
        val reviewId = intent.getStringExtra(REVIEW_ID_ATTR);
        RetrofitUtil.create(ReviewService::class.java, GsonConverterFactory.create()).info(reviewId as String).enqueue(object : Callback<Review> {
            override fun onResponse(call: Call<Review>?, response: Response<Review>?) {
                RunOnMainThread {
                    // The review must be assigned before the check and initEvent below, because
                    // both read review!!.id. defaultShareEntity also reads it, so sharing relies
                    // on this response having arrived.
                    // An error status has no body: the page stays blank, as on failure.
                    review = response!!.body() ?: return@RunOnMainThread;
                    // The page is the review's mobile URL with bottomNav=false, and page load
                    // progress is fed into the pd progress bar.
                    webView = WebViewUtil.getDefaultWebView(window.decorView, this@ReviewDetailActivity, R.id.Review_Detail_Web_View, "${Const.M_HOST}/review/${reviewId}?bottomNav=false",
                            jsApi = object : WebViewJsApi() {

                            }, openWebPause = true, webChromeClient = WebChromeClient({
                        pd.progress = it % 100;
                    }));
                    // Only logged-in users get the like and collection state checked, because both
                    // checks need the user's token.
                    if (LoginUtil.hasLogin()) {
                        doLoginUserCheck();
                    }
                    webView!!.setDrawingCacheEnabled(true);
                    // Click handlers are attached only here, after review is set, so their
                    // review!! reads have a value.
                    initEvent();
                }
            }

            // Failure is only logged, so no retry and no message is shown.
            override fun onFailure(call: Call<Review>?, t: Throwable?) {
                Log.e(javaClass.simpleName, "", t)
            }
        });
    }

    companion object {
        /**
         * Key for the review id extra; the setter is private, so other classes can only read it.
         */
        var REVIEW_ID_ATTR = "REVIEW_ID_ATTR"
            private set
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.default_toolbar_menu, menu);
        return super.onCreateOptionsMenu(menu)
    }


    /**
     * Re-queries both the like and the collection state. The button handlers call it after each
     * change, so the icons follow the server.
     */
    fun doLoginUserCheck() {
        val user = LoginUtil.getCurrentUserInfo();
        checkZan(user);
        checkCollection(user);
    }

    /**
     * A null body or false leaves the icon unchanged. No branch here puts back the unselected
     * drawable, so an icon that was selected stays selected.
     */
    fun checkCollection(user: User?) {
        val collectionService = RetrofitUtil.create(CollectionService::class.java);
        collectionService.checkCollection("review", this.review!!.id, user!!.token).enqueue(object : Callback<Boolean> {
            override fun onResponse(call: Call<Boolean>?, response: Response<Boolean>?) {
                if (response!!.body() == true) {
                    collectionSel();
                }
            }

            override fun onFailure(call: Call<Boolean>?, t: Throwable?) {
            }

        });
    }

    fun collectionSel() {
        Glide.with(this).load(R.drawable.ic_collection_sel).into(review_detail_collection_img);
    }

    /**
     * Same pattern as checkCollection, but uses ReviewService.checkPraise; only a body of exactly
     * true switches the icon.
     */
    fun checkZan(user: User?) {
        val zanService = RetrofitUtil.create(ReviewService::class.java);
        zanService.checkPraise(this.review!!.id, user!!.token).enqueue(object : Callback<Boolean> {
            override fun onResponse(call: Call<Boolean>?, response: Response<Boolean>?) {
                if (response!!.body() == true) {
                    zanSel();
                }
            }

            override fun onFailure(call: Call<Boolean>?, t: Throwable?) {

            }

        });
    }

    /**
     * Each handler runs its block through MustLogin and reads the current user afterwards, so the
     * user!! reads depend on that guard.
     */
    fun initEvent() {

        EventUtil.click(review_detail_zan_btn) {
            MustLogin {
                val user = LoginUtil.getCurrentUserInfo();
                val zanService = RetrofitUtil.create(ReviewService::class.java);
                // Any response refreshes the state, whatever its status code; only a transport
                // failure shows a toast with the throwable.
                zanService.praise(this.review!!.id, user!!.token).enqueue(object : Callback<String> {
                    override fun onResponse(call: Call<String>?, response: Response<String>?) {
                        doLoginUserCheck();
                    }

                    override fun onFailure(call: Call<String>?, t: Throwable?) {
                        Toast.makeText(this@ReviewDetailActivity, "失败:" + t, Toast.LENGTH_SHORT).show()
                    }
                });
            }
        }

        EventUtil.click(review_detail_collection_btn) {
            MustLogin {
                val user = LoginUtil.getCurrentUserInfo();
                val collectionService = RetrofitUtil.create(CollectionService::class.java);
                collectionService.addCollection("review", this.review!!.id, user!!.token).enqueue(object : Callback<String> {
                    override fun onResponse(call: Call<String>?, response: Response<String>?) {
                        // Unlike the like handler, only status 200 triggers the refresh.
                        if (response!!.code() == 200) {
                            doLoginUserCheck();
                        }
                    }

                    override fun onFailure(call: Call<String>?, t: Throwable?) {

                    }
                });
            }
        }

        EventUtil.click(review_detail_fbpl_btn) {
            MustLogin {
                // Refreshes the icons and then opens the comment popup.
                doLoginUserCheck();
                showCommentPopupWindow()
            }
        }
    }

    /**
     * Dims the activity while the comment popup is open and restores full opacity when the popup
     * is dismissed, whether by outside touch or after a successful submit.
     */
    private fun showCommentPopupWindow() {
        val lp = (window.attributes);
        lp.alpha = 0.4f;
        window.attributes = lp;
        // The last argument makes the popup focusable, so its EditText can take keyboard input.
        this.commentPopupWindow = PopupWindow(layoutInflater.inflate(R.layout.popupwindow_review_comment, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        commentPopupWindow!!.isTouchable = true
        commentPopupWindow!!.isOutsideTouchable = true
        commentPopupWindow!!.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        commentPopupWindow!!.showAtLocation(window.decorView, Gravity.BOTTOM, 0, 0)
        (commentPopupWindow!!.contentView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager ).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        (commentPopupWindow!!.contentView.findViewById<EditText>(R.id.review_detail_popup_window_edittext)).filters = arrayOf(InputFilter.LengthFilter(300));

        commentPopupWindow!!.setOnDismissListener {
            val lp2 = (window.attributes);
            lp2.alpha = 1.0f;
            window.attributes = lp2;
        };
        val commentSubmitBtn = commentPopupWindow!!.contentView.findViewById<Button>(R.id.review_detail_popup_window_submit)
        val commentSubmitEditText = commentPopupWindow!!.contentView.findViewById<EditText>(R.id.review_detail_popup_window_edittext)
        commentSubmitBtn
                .setOnClickListener({
                    // The comment travels as a URI-encoded JSON object. Its content is Base64 of
                    // the text's UTF-8 bytes: typing "hi" gives content "aGk=", then the whole
                    // {"id":...,"content":"aGk="} string is percent-encoded by Uri.encode.
                    val paramObj = ArrayMap<String, String>();
                    paramObj.put("id", this.review!!.id);
                    paramObj.put("content", Base64.encodeBase64(commentSubmitEditText.text.toString().toByteArray()).toString(Charsets.UTF_8))

                    val user = LoginUtil.getCurrentUserInfo();
                    val reviewService = RetrofitUtil.create(ReviewService::class.java);
                    reviewService.doComment(Uri.encode(JSON.toJSONString(paramObj)), user!!.token).enqueue(object : Callback<String> {
                        override fun onResponse(call: Call<String>?, response: Response<String>?) {
                            // On a non-200 status the server's error body is shown and the popup
                            // stays open, so the typed text is kept for another try.
                            if (response!!.code() != 200) {
                                Toast.makeText(this@ReviewDetailActivity, response.errorBody()?.string(), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(this@ReviewDetailActivity, "成功", Toast.LENGTH_SHORT).show();
                                // Dismissing also fires the dismiss listener, which restores the
                                // window opacity.
                                commentPopupWindow!!.dismiss();
                            }
                        }

                        override fun onFailure(call: Call<String>?, t: Throwable?) {
                            Log.e(javaClass.simpleName, "", t);
                        }

                    })
                });


    }

    /**
     * Like collectionSel, this only swaps in the selected drawable; nothing resets it.
     */
    fun zanSel() {
        Glide.with(this).load(R.drawable.ic_zan_sel).into(review_detail_zan_img);
    }

    /**
     * Starts the page and session timing in the analytics SDK; onPause ends them in the reverse
     * order.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("评测详情"); //统计页面
        MobclickAgent.onResume(this); //统计时长
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("评测详情"); // 保证 onPageEnd 在 onPause 之前调用
        MobclickAgent.onPause(this);
    }

}
