/*
 * The default callback of getDefaultWebView; it overrides nothing in WebViewJsApi.CallBack.
 */
package cn.renlatix.android.util

public class DefaultWebViewCallBack : WebViewJsApi.CallBack() {

}
