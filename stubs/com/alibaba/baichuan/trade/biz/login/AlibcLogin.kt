// Stand-in for the Baichuan login SDK (AlibcLogin, AlibcLoginCallback, the session): only the
// members this app calls. Sign-in is an outside service: showLogin reports failure unless a
// test's own call has given it a session.
package com.alibaba.baichuan.trade.biz.login

class Session(val openId: String, val nick: String, val avatarUrl: String)

interface AlibcLoginCallback {
    fun onSuccess(code: Int)

    fun onFailure(code: Int, msg: String?)
}

class AlibcLogin private constructor() {
    private var current: Session? = null

    // set by a test; read by the caller after onSuccess
    var session: Session
        get() = current!!
        set(value) {
            current = value
        }

    fun showLogin(callback: AlibcLoginCallback) {
        if (current != null) callback.onSuccess(0) else callback.onFailure(-1, "no session")
    }

    fun logout(callback: AlibcLoginCallback) {
        current = null
        callback.onSuccess(0)
    }

    companion object {
        private val instance = AlibcLogin()

        fun getInstance() = instance
    }
}
