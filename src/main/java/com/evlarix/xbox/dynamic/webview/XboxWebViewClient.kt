package com.evlarix.xbox.dynamic.webview

import android.content.Context
import com.evlarix.xbox.sdk.utils.Logger
import com.evlarix.xbox.sdk.webview.DWebView
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

class XboxWebViewClient(
    webView: DWebView,
    context: Context,
    private val complete: (() -> Unit)?
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Logger.d("H5 page finished: $url")
        complete?.invoke()
    }
}
