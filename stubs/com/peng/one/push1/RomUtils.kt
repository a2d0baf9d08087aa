// Stand-in for OnePush's RomUtils (com.peng.one.push1.RomUtils): only the members this app calls.
package com.peng.one.push1

import android.os.Build

object RomUtils {
    fun isMiuiRom(): Boolean = "Xiaomi".equals(Build.MANUFACTURER, ignoreCase = true)
}
