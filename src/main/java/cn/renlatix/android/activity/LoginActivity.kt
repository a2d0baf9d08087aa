/*
 * Hosts LoginFragment and reports the outcome to the caller through setResult. loginSuccess sets
 * RESULT_LOGIN_OK and finishes, while the toolbar home button or a long press of Back sets
 * RESULT_LOGIN_CANCEL and finishes. A WeChat login callback is installed on each resume, routing
 * success to loginSuccess.
 */
package cn.renlatix.android.activity

import android.os.Bundle
import android.support.v7.app.ActionBar
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.MenuItem

import cn.renlatix.android.R
import cn.renlatix.android.fragment.LoginFragment
import cn.renlatix.android.wxapi.WXEntryActivity

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setSupportActionBar(findViewById<Toolbar>(R.id.default_toolbar))
        val actionBar: ActionBar? = supportActionBar
        // Throws if no toolbar was found to serve as the action bar.
        actionBar!!.setDisplayHomeAsUpEnabled(true)

        val fm = supportFragmentManager
        val bt = fm.beginTransaction()
        bt.replace(R.id.container, LoginFragment())
        bt.commit()
    }

    override fun onPause() {
        super.onPause()

    }

    override fun onResume() {
        super.onResume()
        // Installed again on every resume; error does nothing, so the screen stays open after a
        // failed WeChat login.
        WXEntryActivity.setWxLoginCallback(object : WXEntryActivity.WXLoginCallback {
            override fun success() {
                loginSuccess()
            }

            override fun error() {
            }
        })
    }

    override fun dologin() {
        loginSuccess()
    }

    override fun loginSuccess() {
        setResult(RESULT_LOGIN_OK)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item == null) {
            throw NullPointerException()
        }
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_LOGIN_CANCEL)
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A short Back press is not handled here and falls through to the default behaviour, which
     * sets none of these result codes.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_LOGIN_CANCEL)
            finish()
        }

        return super.onKeyLongPress(keyCode, event)
    }
}
