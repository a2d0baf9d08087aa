package cn.renlatix.android.util

public class DefaultWebViewCallBack6 : WebViewJsApi.CallBack() {

}
