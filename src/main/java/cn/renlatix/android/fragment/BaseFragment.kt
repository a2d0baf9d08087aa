package cn.renlatix.android.fragment

import android.support.v4.app.Fragment

/**
 * The tabs of MainActivity. MainActivity asks canBreak/doBreak on the back key, and passes
 * dologin/dologout on when the login state changes.
 */
open class BaseFragment : Fragment() {

    open fun canBreak(): Boolean {
        return false
    }

    open fun doBreak() {
    }

    open fun dologin() {
    }

    open fun dologout() {
    }
}
