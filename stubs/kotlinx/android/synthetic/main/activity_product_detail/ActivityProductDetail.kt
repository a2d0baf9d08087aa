// Stands in for the kotlin-android-extensions synthetic properties of layout activity_product_detail
// (only the ones ProductDetailActivity reads).
package kotlinx.android.synthetic.main.activity_product_detail

import android.app.Activity
import android.support.v7.widget.Toolbar
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import cn.renlatix.android.R

/**
 * Each read calls findViewById again, whereas the plugin's synthetic properties cache the view per
 * activity.
 */
val Activity.default_toolbar: Toolbar get() = findViewById(R.id.default_toolbar)
val Activity.pd: ProgressBar get() = findViewById(R.id.pd)
val Activity.product_detail_add_collection: LinearLayout get() = findViewById(R.id.product_detail_add_collection)
val Activity.product_detail_add_collection_img: ImageView get() = findViewById(R.id.product_detail_add_collection_img)
val Activity.product_detail_add_collection_text: TextView get() = findViewById(R.id.product_detail_add_collection_text)
val Activity.product_detail_buy_btn: RelativeLayout get() = findViewById(R.id.product_detail_buy_btn)
val Activity.product_detail_buy_btn_loding_img: ImageView get() = findViewById(R.id.product_detail_buy_btn_loding_img)
val Activity.product_detail_buy_btn_text: TextView get() = findViewById(R.id.product_detail_buy_btn_text)
