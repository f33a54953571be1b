// Stand-in for the XBox SDK's DWebView: an X5 WebView that bridges objects to the page by namespace.
package com.evlarix.xbox.sdk.webview

import android.annotation.SuppressLint
import android.content.Context
import com.tencent.smtt.sdk.WebView

class DWebView(context: Context) : WebView(context) {
    companion object {
        fun setWebContentsDebuggingEnabled(enabled: Boolean) {
            WebView.setWebContentsDebuggingEnabled(enabled)
        }
    }

    @SuppressLint("JavascriptInterface")
    fun addJavascriptObject(obj: Any, namespace: String) {
        addJavascriptInterface(obj, namespace)
    }
}
