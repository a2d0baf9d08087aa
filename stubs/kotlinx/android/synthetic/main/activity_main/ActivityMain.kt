// Stands in for the kotlin-android-extensions synthetic properties of layout activity_main
// (only the ones MainActivity reads).
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.design.widget.BottomNavigationView
import cn.renlatix.android.R

val Activity.bottom_navigation: BottomNavigationView get() = findViewById(R.id.bottom_navigation)
