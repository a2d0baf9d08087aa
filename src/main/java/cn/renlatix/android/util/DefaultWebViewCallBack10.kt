package cn.renlatix.android.util

public class DefaultWebViewCallBack10 : WebViewJsApi.CallBack() {

}
