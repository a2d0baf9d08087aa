/*
 * Holds helpers for screen-width math, two full-screen popup pickers, and turning URLs into view
 * intents. showProductOrderScreen shows a fixed list of sort options and hands the chosen label
 * and sort key to its caller. showProductScreen builds a filter popup whose buttons are wired only
 * after ProductKeyAdapter reports it is ready, then forwards the adapter's result. getNextIntent
 * first unwraps an encoded tkl link, then tests its routing cases in a fixed order, sending
 * remaining http links to getWebViewActivityIntent.
 */
package cn.renlatix.android.util

import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import cn.renlatix.android.R
import cn.renlatix.android.activity.BaseActivity
import cn.renlatix.android.adapter.ProductKeyAdapter
import cn.renlatix.android.model.Product
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import java.nio.charset.Charset

class ViewUtil {
	/**
	 * name is both the shown label and what convert compares with curName; value is the sort key
	 * handed to the callback, empty for the default order.
	 */
	private class ProductOrderModel (var name : String,var value : String){}

	companion object {
		fun getScreenWidth(resources : Resources): Int {
			val dm = resources.displayMetrics;
			return dm.widthPixels;
		}
		/**
		 * percent is a fraction: 0.5f on a 1080-pixel-wide screen gives 540, and toInt truncates
		 * toward zero.
		 */
		fun getPercentScreenWidth(resources : Resources, percent : Float): Int {
			val screenWidth = getScreenWidth(resources)
			return (screenWidth * percent).toInt()
		}

		/**
		 * cb receives the tapped row's label and sort key; the row whose label equals curName
		 * exactly gets the check image.
		 */
		fun showProductOrderScreen(activity: BaseActivity, curName : String, cb : (String,String) -> Unit) {
			activity.RunOnMainThread {
				val view = activity.layoutInflater.inflate(R.layout.popupwindow_product_order, null)
				val pw = PopupWindow(view,
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT
				)
				pw.isTouchable = true
				// Touches outside do not close the popup, and since it fills the screen, closing
				// goes through the topview and bottomview taps or a row choice.
				pw.isOutsideTouchable = false
				pw.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

				pw.showAtLocation(activity.window.decorView, Gravity.NO_GRAVITY, 0, 0)
				EventUtil.click(pw.contentView.findViewById(R.id.topview)) {
					pw.dismiss();
				}
				EventUtil.click(pw.contentView.findViewById(R.id.bottomview)) {
					pw.dismiss();
				}
				val recyclerv = pw.contentView.findViewById<RecyclerView>(R.id.recyclerv)
				// Scrolling is switched off, so all seven rows must fit in the layout's space.
				recyclerv.layoutManager = object : LinearLayoutManager(activity.window.context,LinearLayoutManager.VERTICAL,false) {
					override fun canScrollVertically(): Boolean {
						return false
					}
				}
				recyclerv.adapter = object : BaseQuickAdapter<ProductOrderModel, BaseViewHolder>(R.layout.viewholder_product_order_item) {
						init {
							// The popup is dismissed before cb runs, so it is already closed when
							// the caller reacts.
							setOnItemClickListener { _, _, position ->
								val item = getItem(position)
								pw.dismiss()
								cb(item!!.name, item.value)
							}
							addData(listOf(
									ProductOrderModel("综合排序",""),
									ProductOrderModel("人气","view_count:desc"),
									ProductOrderModel("销量","tb_pid_volume:desc"),
									ProductOrderModel("现价从低到高","tb_min_price:asc"),
									ProductOrderModel("现价从高到低","tb_min_price:desc"),
									ProductOrderModel("牌价从低到高","listprice:asc"),
									ProductOrderModel("牌价从高到低","listprice:desc")
							))
						}

						// A null holder or item throws here; curimg is only ever made visible,
						// never hidden, by this method.
						override fun convert(helper: BaseViewHolder?, item: ProductOrderModel?) {
							helper!!.itemView.findViewById<TextView>(R.id.name).text = item!!.name
							val curimg = helper.itemView.findViewById<ImageView>(R.id.curimg)
							if (curName == item.name) {
								curimg.visibility = View.VISIBLE
							}
						}
					}
			}
		}

		/**
		 * initCallback gets the popup right after it is shown; dismissCallback runs when the popup
		 * closes through the left area or through confirming; callback gets the query, sale type
		 * and keys from the adapter's result.
		 */
		fun showProductScreen(activity: BaseActivity, view: View, query : String,
							  initCallback : (pw : PopupWindow) -> Unit,
							  dismissCallback : () -> Unit,
							  callback : (query : String, saler : Product.SaleType, querys : Array<String>) -> Unit) {
			activity.RunOnMainThread {
				// Declared before construction because changeSaleTypeBtnStyle and the adapter's
				// own ready callback refer to it; by the time either runs it is assigned, hence
				// the !! uses.
				var productKeyAdapter : ProductKeyAdapter? = null

				val popupView = activity.layoutInflater.inflate(R.layout.popupwindow_product_screen, null)
				val pw = PopupWindow(popupView,
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT
				)
				pw.isTouchable = true
				pw.isOutsideTouchable = true
				pw.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

				pw.showAtLocation(view, Gravity.NO_GRAVITY, 0,0)

				initCallback(pw)

				pw.contentView.findViewById<View>(R.id.popupwindow_product_screen_left).setOnClickListener {
					pw.dismiss()
					dismissCallback();
				}

				val recyclerView = pw.contentView.findViewById<RecyclerView>(R.id.product_key_recyclerview)
				recyclerView.isNestedScrollingEnabled = false//禁止滑动

				recyclerView.layoutManager = LinearLayoutManager(activity.window.context)

				// Resets every child of the tapped button's RelativeLayout parent to unselected
				// colors, highlights the tapped one, then passes the sale type to the adapter.
				// Every sibling must be a TextView or the cast throws.
				val changeSaleTypeBtnStyle = {view : TextView?, saletype : Product.SaleType, request : Boolean ->
					val parentView = view!!.parent as RelativeLayout
					for (i in 0..(parentView.childCount - 1)) {
						val cview = parentView.getChildAt(i) as TextView
						cview.setTextColor(activity.resources.getColor(R.color.popupwindow_product_screen_saletype_unselect_textcolor))
						cview.setBackgroundColor(activity.resources.getColor(R.color.white))
					}
					view.setBackgroundColor(activity.resources.getColor(R.color.primary))
					view.setTextColor(activity.resources.getColor(R.color.white))
					productKeyAdapter!!.changeSaleType(saletype,request)
				}

				// The first lambda runs once the adapter is ready; only then is it attached and
				// are the buttons wired, so taps before that do nothing.
				productKeyAdapter = ProductKeyAdapter(query,activity, {
					activity.RunOnMainThread {
						recyclerView.adapter = productKeyAdapter

						// Reset restores the "all" highlight with request false, then clears the
						// chosen keys.
						pw.contentView.findViewById<TextView>(R.id.product_screen_cz_btn).setOnClickListener {
							changeSaleTypeBtnStyle(pw.contentView.findViewById(R.id.saletype_btn_all),Product.SaleType.all,false)
							productKeyAdapter!!.resetKeys()
						}

						pw.contentView.findViewById<TextView>(R.id.saletype_btn_all).setOnClickListener {
							changeSaleTypeBtnStyle(it as TextView,Product.SaleType.all,true)
						}

						pw.contentView.findViewById<TextView>(R.id.saletype_btn_onsale).setOnClickListener {
							changeSaleTypeBtnStyle(it as TextView,Product.SaleType.onsale,true)
						}
						// count_textview shows the match count and also acts as the confirm
						// button.
						pw.contentView.findViewById<TextView>(R.id.count_textview).setOnClickListener {
							productKeyAdapter!!.result { query, saleType, searchs ->
								pw.dismiss()
								dismissCallback()
								callback(query,saleType,searchs)
							}
						}
					}
				},{count ->
					activity.RunOnMainThread {
						// A count of 12 shows 共12件符合条件的产品.
						pw.contentView.findViewById<TextView>(R.id.count_textview).text = "共" + count + "件符合条件的产品"
					}
				})
			}
		}

		/**
		 * A null argument throws at the !! below.
		 */
		fun getNextIntent(yurl : String?) : Intent? {
			var url : String = yurl!!
			if (url.contains("http://m.renlatix.cn/tkl/")) {
				try {
					// Takes the first path segment after the tkl prefix, Base64-decodes it as
					// UTF-8, then percent-decodes it; any failure is logged and url stays as
					// given.
					val durl = url.split("http://m.renlatix.cn/tkl/")[1].split("/")[0]
					url = Uri.decode(String(Base64.decode(durl,Base64.DEFAULT),Charsets.UTF_8))
				}catch (e :Exception) {
					Log.e(javaClass.javaClass.simpleName,"",e)
				}
			}
			val uri = Uri.parse(url)
			// Product and review links need the marker to split the URL into exactly two parts;
			// http or https is then replaced by the custom scheme, keeping host and path.
			if (uri.host.orEmpty().endsWith(".renlatix.cn") && url.split(".renlatix.cn/product/").size == 2) {
				url = url.replace("http://","renlatix://")
				url = url.replace("https://","renlatix://")
				val uri = Uri.parse(url)
				return Intent(Intent.ACTION_VIEW, uri)
			} else if (uri.host.orEmpty().endsWith(".renlatix.cn") && url.split(".renlatix.cn/review/").size == 2) {
				url = url.replace("http://","renlatix://")
				url = url.replace("https://","renlatix://")
				val uri = Uri.parse(url)
				return Intent(Intent.ACTION_VIEW, uri)
			} else if (uri.host.orEmpty().endsWith(".renlatix.cn") && (uri.host + uri.path).contains(".renlatix.cn/login/")) {
				val uri = Uri.parse("renlatix://login")
				return Intent(Intent.ACTION_VIEW, uri)
			} else if (uri.host.orEmpty().endsWith(".renlatix.cn") && (uri.host + uri.path).contains(".renlatix.cn/register")) {
				val uri = Uri.parse("renlatix://register")
				return Intent(Intent.ACTION_VIEW, uri)
			} else if (uri.scheme + "://" == "renlatix://") {
				return Intent(Intent.ACTION_VIEW, uri)
			} else if (uri.host == "g.click.taobao.com" && uri.query.orEmpty().contains("ct=itemid=")) {
				val query = uri.query
				//ct=itemid=<itemid>&...
				val uri = Uri.parse("renlatix://taobaoitem/" + query.split("ct=itemid=")[1].split("&")[0])
				return Intent(Intent.ACTION_VIEW, uri)
			} else if (uri.host == "item.taobao.com" && uri.path == "/item.htm" && uri.getQueryParameter("id") != null) {
				//id=<itemid>&...
				val uri = Uri.parse("renlatix://taobaoitem/" + uri.getQueryParameter("id"))
				return Intent(Intent.ACTION_VIEW, uri)
			} else if (!uri.scheme.contains("http")) {
				return Intent(Intent.ACTION_VIEW,uri)
			} else {
				// Receives the original argument, so a decoded tkl link is passed on in its
				// encoded form.
				return getWebViewActivityIntent(yurl)
			}
		}

		fun getWebViewActivityIntent(url : String?) : Intent? {
			// The URL is encoded in the platform default charset and carried as the path of the
			// web route.
			val uri = Uri.parse("renlatix://web/${Base64.encodeToString(url!!.toByteArray(Charset.defaultCharset()),Base64.DEFAULT)}")
			return Intent(Intent.ACTION_VIEW,uri)
		}
	}
}
