// Stands in for the kotlin-android-extensions synthetic properties of layout activity_review_detail
// (only the ones ReviewDetailActivity reads).
package kotlinx.android.synthetic.main.activity_review_detail

import android.app.Activity
import android.support.percent.PercentRelativeLayout
import android.support.v7.widget.Toolbar
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import cn.renlatix.android.R

/**
 * Each read calls findViewById again, whereas the plugin's synthetic properties cache the view per
 * activity.
 */
val Activity.default_toolbar: Toolbar get() = findViewById(R.id.default_toolbar)
val Activity.pd: ProgressBar get() = findViewById(R.id.pd)
val Activity.review_fbpl_imageview: ImageView get() = findViewById(R.id.review_fbpl_imageview)
val Activity.review_detail_fbpl_btn: PercentRelativeLayout get() = findViewById(R.id.review_detail_fbpl_btn)
val Activity.review_detail_zan_btn: RelativeLayout get() = findViewById(R.id.review_detail_zan_btn)
val Activity.review_detail_zan_img: ImageView get() = findViewById(R.id.review_detail_zan_img)
val Activity.review_detail_collection_btn: RelativeLayout get() = findViewById(R.id.review_detail_collection_btn)
val Activity.review_detail_collection_img: ImageView get() = findViewById(R.id.review_detail_collection_img)
