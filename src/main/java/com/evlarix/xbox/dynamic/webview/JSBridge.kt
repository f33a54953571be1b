package com.evlarix.xbox.dynamic.webview

import android.content.Context
import com.evlarix.xbox.sdk.webview.DWebView
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * 注册到页面 JS_BRIDGE_NAMESPACE 下的对象; companion 把原生端的事件通知给最近桥接的页面
 */
class JSBridge(webView: DWebView, context: Context) {

    init {
        lastWebView = WeakReference(webView)
    }

    companion object {
        private var lastWebView: WeakReference<DWebView>? = null

        // 调用页面上的同名函数 (页面没有该函数时忽略)
        private fun notify(name: String, data: JSONObject? = null) {
            val webView = lastWebView?.get() ?: return
            webView.post {
                webView.evaluateJavascript("typeof $name === 'function' && $name(${data ?: ""})", null)
            }
        }

        fun onNativeLaunch() = notify("onNativeLaunch")

        fun onNativeShow() = notify("onNativeShow")

        fun onNativeHide() = notify("onNativeHide")

        fun onNativeExit() = notify("onNativeExit")

        fun onResize(width: Int, height: Int) =
            notify("onResize", JSONObject().put("width", width).put("height", height))

        /**
         * 页面能后退则后退, 返回是否后退了
         */
        fun onGoBack(): Boolean {
            val webView = lastWebView?.get() ?: return false
            if (!webView.canGoBack()) return false
            webView.goBack()
            return true
        }
    }
}
