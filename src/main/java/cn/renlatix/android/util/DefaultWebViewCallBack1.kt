package cn.renlatix.android.util

public class DefaultWebViewCallBack1 : WebViewJsApi.CallBack() {

}
