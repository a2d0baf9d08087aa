/*
 * Hosts three tab fragments under a bottom navigation bar and shows one at a time in a single
 * container. Taps on the bar (through RxBinding) and goProductFilter both set navPosition and then
 * call switchFragment. switchFragment restyles the icons and calls attachFragment. attachFragment
 * adds each tag's fragment only once, hides the others, shows the chosen one and calls its
 * onResume and the others' onPause by hand. Login and logout events go to every fragment shown so
 * far, and the back key is offered to the current fragment first.
 */
package cn.renlatix.android.activity

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.view.KeyEvent
import android.view.MenuItem
import cn.renlatix.android.R
import cn.renlatix.android.fragment.BaseFragment
import cn.renlatix.android.fragment.HomeFragment
import cn.renlatix.android.fragment.ProductFragment
import cn.renlatix.android.fragment.UserFragment
import cn.renlatix.android.model.Product
import cn.renlatix.android.util.UpdateAppUtils
import com.ali.auth.third.core.util.Base64
import com.alibaba.baichuan.android.trade.AlibcTradeSDK
import com.alibaba.fastjson.JSONArray
import com.jakewharton.rxbinding2.support.design.widget.RxBottomNavigationView
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*
import java.net.URLDecoder

class MainActivity : BaseActivity() {
    /**
     * Set by attachFragment and null until initFragment runs; onKeyDown dereferences it with !!.
     */
    var curFrag: BaseFragment? = null
    private val REQUEST_EXTERNAL_STORAGE = 1
    private val PERMISSIONS_STORAGE = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        UpdateAppUtils.check(this)
        RxBottomNavigationView.itemSelections(bottom_navigation)
                .subscribe {
                    // navPosition must be updated before switchFragment, because
                    // changeBottomNavItemStyle reads navPosition.id.
                    navPosition = findPositionById(it.itemId)
                    when (it.itemId) {
                        R.id.home -> {
                            switchFragment(this.homeFragment.value, HomeFragment.TAG)
                        }
                        R.id.product -> {
                            switchFragment(this.productFragment.value, ProductFragment.TAG)
                        }
                        R.id.user_center -> {
                            switchFragment(this.userFragment.value, UserFragment.TAG)
                        }
                    }
                }
        // Shows the home fragment and registers it under HomeFragment.TAG, so later switches to
        // home reuse that instance.
        initFragment()
    }

    /**
     * Rebuilds the product filter from the URL's query string. Parameters that are absent keep
     * their defaults, so any earlier filter is replaced and not merged. For example,
     * "?saletype=foo&order=price" with no SaleType named foo gives saletype all, order "price" and
     * no keys. The method then switches to the product tab.
     */
    fun goProductFilter(productListUrl: String) {
        var saletype = Product.SaleType.all
        var keys: MutableList<String> = mutableListOf()
        var order: String = ""
        val uri = Uri.parse(productListUrl)
        val params = uri.queryParameterNames
        params.forEach {
            if (it == "saletype") {
                val st = uri.getQueryParameter(it)
                // A value that is not exactly a SaleType constant name keeps the default.
                saletype = Product.SaleType.values().find { it.name == st } ?: saletype
            } else if (it == "keys") {
                // "keys" holds a Base64-encoded, URL-encoded JSON array of objects carrying an "id"
                val kbase64 = uri.getQueryParameter(it)
                val kbuff = Base64.decode(kbase64)
                val kjstr = URLDecoder.decode(String(kbuff))

                // Each element is read as a Map and its "id" is turned into a string, e.g.
                // [{"id":3},{"id":7}] gives keys ["3","7"].
                val ksList = JSONArray.parseArray(kjstr, Map::class.java)
                for (ks in ksList) {
                    keys.add("${ks["id"]}")
                }
            } else if (it == "order") {
                order = uri.getQueryParameter(it)
            }
        }
        // Fields are assigned before reload so the reload uses the new filter. If productFragment
        // is created here for the first time, recyclerAdapter can still be null and the reload is
        // skipped.
        this.productFragment.value.order = order;
        this.productFragment.value.saleType = saletype
        this.productFragment.value.searchs = keys.toTypedArray()
        this.productFragment.value.recyclerAdapter?.reload()

        // Moves navPosition to PRODUCT so the icon styling in switchFragment marks that tab.
        // Setting selectedItemId afterwards keeps the bar's selection in step.
        val item: MenuItem = bottom_navigation.menu.getItem(BottomNavigationPosition.PRODUCT.position)
        navPosition = findPositionById(item.itemId)
        switchFragment(this.productFragment.value, ProductFragment.TAG)
        bottom_navigation.selectedItemId = navPosition.id
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs the permission check on an AsyncTask background thread, after creation has
        // finished.
        AsyncTask.execute(Runnable {
            verifyStoragePermissions()
        })
    }

    fun verifyStoragePermissions() {
        try {
            val permission = ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
            // Only write access is checked, but both read and write are requested together under
            // request code 1.
            if (permission != PackageManager.PERMISSION_GRANTED) {
                Single.just("").subscribeOn(Schedulers.computation()).subscribe { _ ->
                    ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * position is the item's index in the bottom menu; id is its menu item id.
     */
    private enum class BottomNavigationPosition(val position: Int, val id: Int) {
        HOME(0, R.id.home),
        PRODUCT(1, R.id.product),
        USER_CENTER(2, R.id.user_center)
    }

    /**
     * Any id that is not one of the three menu ids falls back to HOME.
     */
    private fun findPositionById(id: Int): BottomNavigationPosition {
        return when (id) {
            BottomNavigationPosition.HOME.id -> BottomNavigationPosition.HOME
            BottomNavigationPosition.PRODUCT.id -> BottomNavigationPosition.PRODUCT
            BottomNavigationPosition.USER_CENTER.id -> BottomNavigationPosition.USER_CENTER
            else -> BottomNavigationPosition.HOME
        }
    }

    private var navPosition = BottomNavigationPosition.HOME

    /**
     * index is compared against menu item ids, not positions. Exactly one tab gets its selected
     * icon, and an unmatched id leaves every icon unchanged.
     */
    private fun changeBottomNavItemStyle(index: Int) {
        val homeNavMenu = bottom_navigation.menu.getItem(BottomNavigationPosition.HOME.position)
        val productNavMenu = bottom_navigation.menu.getItem(BottomNavigationPosition.PRODUCT.position)
        val userNavMenu = bottom_navigation.menu.getItem(BottomNavigationPosition.USER_CENTER.position)
        when (index) {
            homeNavMenu.itemId ->
                run {
                    homeNavMenu.setIcon(R.drawable.ic_main_bottom_nav_home_sel)
                    productNavMenu.setIcon(R.drawable.ic_main_bottom_nav_product)
                    userNavMenu.setIcon(R.drawable.ic_main_bottom_nav_user)
                }
            productNavMenu.itemId ->
                run {
                    homeNavMenu.setIcon(R.drawable.ic_main_bottom_nav_home)
                    productNavMenu.setIcon(R.drawable.ic_main_bottom_nav_product_sel)
                    userNavMenu.setIcon(R.drawable.ic_main_bottom_nav_user)
                }
            userNavMenu.itemId ->
                run {
                    homeNavMenu.setIcon(R.drawable.ic_main_bottom_nav_home)
                    productNavMenu.setIcon(R.drawable.ic_main_bottom_nav_product)
                    userNavMenu.setIcon(R.drawable.ic_main_bottom_nav_user_sel)
                }
            else -> {
            }
        }
    }


    var curFragTag: String = ""
    /**
     * Maps each tag to the single fragment added for it; attachFragment hides every entry.
     */
    var fragTmpMap = HashMap<String, BaseFragment>()
    /**
     * Every fragment shown so far. These receive onPause on each switch, plus dologin and
     * dologout.
     */
    val fragmentSet = mutableSetOf<BaseFragment>()

    private fun initFragment() {
        val fram = this.homeFragment.value
        curFragTag = HomeFragment.TAG
        attachFragment(fram, HomeFragment.TAG)
        fragmentSet.add(fram)
    }

    private fun switchFragment(fragment: BaseFragment, tag: String): Boolean {
        // Uses navPosition.id, so callers must set navPosition first.
        this.changeBottomNavItemStyle(navPosition.id)
        this.curFragTag = tag
        attachFragment(fragment, tag)
        fragmentSet.add(fragment)
        return true
    }

    private fun attachFragment(fragment: Fragment, tag: String) {
        val cfrag = fragment as BaseFragment
        val tras = supportFragmentManager.beginTransaction()
        var tfrag = fragTmpMap[tag]
        // a fragment is added to the container only the first time its tag is seen
        if (tfrag == null) {
            tfrag = cfrag
            tras.add(R.id.container, tfrag)
            fragTmpMap[tag] = fragment
        }
        // Hides every registered fragment, including the target, and then shows the target, so
        // only it ends up visible.
        fragTmpMap.keys.forEach {
            tras.hide(fragTmpMap[it]!!)
        }
        tras.show(tfrag)
        tras.commit()
        this.curFrag = tfrag
        // Hiding and showing do not move fragments through their lifecycle, so onResume and
        // onPause are called directly here.
        this.curFrag?.onResume();
        this.fragmentSet.forEach {
            if (this.curFrag != it) {
                it.onPause();
            }
        }
    }

    /**
     * lazy creates each fragment once, on first access, and the same instance is reused for every
     * later switch.
     */
    private val homeFragment: Lazy<HomeFragment> = lazy { HomeFragment() }
    private val productFragment: Lazy<ProductFragment> = lazy { ProductFragment() }
    private val userFragment: Lazy<UserFragment> = lazy { UserFragment() }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.curFrag!!.apply {
                // A fragment that can handle back itself gets doBreak, and false is returned.
                // Otherwise the task moves to the background instead of the activity finishing.
                if (this.canBreak()) {
                    this.doBreak()
                    return false
                }
            }
            moveTaskToBack(false)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // The trade SDK is released before the activity itself is destroyed.
        AlibcTradeSDK.destory()
        super.onDestroy()
    }

    override fun dologout() {
        // Only fragments in fragmentSet are notified; tabs never opened do not receive the event.
        this.fragmentSet.forEach {
            it.dologout()
        }
    }

    override fun dologin() {
        this.fragmentSet.forEach {
            it.dologin()
        }
    }
}
