/*
 * Holds either LoginFragment or UserCenterFragment in R.id.fragmentcontainer through
 * childFragmentManager, picked by LoginUtil.hasLogin(). The choice is made in onActivityCreated
 * and again on every onResume. The dologin and dologout overrides, and a WeChat login success,
 * also trigger it. Each swap replaces the container's content, so exactly one child is shown at a
 * time.
 */
package cn.renlatix.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.renlatix.android.R
import cn.renlatix.android.util.LoginUtil
import cn.renlatix.android.wxapi.WXEntryActivity

class UserFragment:BaseFragment(){
    companion object {
        val TAG:String=UserFragment::class.java.simpleName
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile,container,false)
    }

    override fun onResume() {
        super.onResume()
        // Any exception from the check or the swap is discarded so that resuming continues.
        try {
            if(!LoginUtil.hasLogin()){
                goLoginView()
            }else{
                goHasLoginView()
            }
        }catch (e:Exception){
        }
        // This is registered again on every resume. A WeChat login success switches to the user
        // center, and an error changes nothing.
        WXEntryActivity.setWxLoginCallback(object : WXEntryActivity.WXLoginCallback{
            override fun success() {
                goHasLoginView()
            }

            override fun error() {

            }

        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if(!LoginUtil.hasLogin()){
            goLoginView()
        }else{
            goHasLoginView()
        }
    }


    fun goLoginView(){
        try {
            // commit() schedules the replacement instead of running it immediately. An exception,
            // such as one from committing after the state is saved, is swallowed.
            var transaction=childFragmentManager.beginTransaction()
            transaction.replace(R.id.fragmentcontainer, LoginFragment())
            transaction.commit()
        }catch (e:Exception){

        }
    }

    fun goHasLoginView(){
        try {
            var transaction=childFragmentManager.beginTransaction()
            transaction.replace(R.id.fragmentcontainer, UserCenterFragment())
            transaction.commit()
        }catch (e:Exception){

        }
    }

    override fun dologout() {
        goLoginView()
    }

    override fun dologin() {
        goHasLoginView()
    }


}
