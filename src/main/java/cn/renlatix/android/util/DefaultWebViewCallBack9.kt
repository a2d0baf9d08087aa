package cn.renlatix.android.util

public class DefaultWebViewCallBack9 : WebViewJsApi.CallBack() {

}
