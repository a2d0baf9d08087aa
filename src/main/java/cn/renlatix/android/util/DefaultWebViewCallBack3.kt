package cn.renlatix.android.util

public class DefaultWebViewCallBack3 : WebViewJsApi.CallBack() {

}
