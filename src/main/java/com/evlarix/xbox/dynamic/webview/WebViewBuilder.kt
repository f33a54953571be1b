/*
 * Sets up a DWebView for the app's pages. It applies settings, registers JSBridge under the bridge
 * namespace, installs the chrome and page clients, and reports changes in visible height to the
 * page. All setup runs from the constructor, so callers only create the object and call loadUrl.
 * complete is passed on to XboxWebViewClient.
 */
package com.evlarix.xbox.dynamic.webview

import android.content.Context
import android.graphics.Rect
import com.tencent.smtt.sdk.WebSettings
import com.evlarix.xbox.dynamic.core.Constants
import com.evlarix.xbox.sdk.utils.Logger
import com.evlarix.xbox.sdk.webview.DWebView

class WebViewBuilder(private val context: Context, private val webview: DWebView, private val complete: (() -> Unit)? = null) {

    /**
     * Last height reported to the page. It starts at the root height, so the first layout reports
     * only when the visible height differs from it.
     */
    private var oldHeight: Int? = null

    init {
        oldHeight = webview.rootView.height
        // Remote content debugging is on only when Logger.isDebug returns true.
        DWebView.setWebContentsDebuggingEnabled(Logger.isDebug())
        init()
    }

    private fun init() {
        // Settings go first, so JavaScript and the user agent are already set before any page
        // loads.
        settings()
        webview.run {
            addJavascriptObject(JSBridge(this, context), Constants.JS_BRIDGE_NAMESPACE)
            webChromeClient = XboxWebChromeClient(context)
            webViewClient = XboxWebViewClient(this, context, complete)

            // Report visible height changes (e.g. soft keyboard shown or hidden) to the page
            viewTreeObserver.addOnGlobalLayoutListener {
                val rect = Rect()
                getWindowVisibleDisplayFrame(rect)

                val parentHeight = rootView.height
                // currHeight works out to the visible frame height. For example, root 2000 and
                // frame 0..1200 give a keyboard height of 800 and currHeight 1200, which is sent
                // with the root width.
                val softKeyBoardHeight = parentHeight - (rect.bottom - rect.top)
                val currHeight = parentHeight - softKeyBoardHeight
                if (oldHeight == null || currHeight != oldHeight) {
                    oldHeight = currHeight
                    JSBridge.onResize(rootView.width, currHeight)
                }
            }
        }
    }

    fun loadUrl(url: String) {
        webview.loadUrl(url)
    }

    private fun settings() {
        val settings = webview.settings
        settings.run {
            // The suffix gives pages the bridge namespace and version, so they can detect the
            // bridge.
            userAgentString += " ${Constants.JS_BRIDGE_NAMESPACE}/${Constants.VERSION}"
            domStorageEnabled = true
            allowFileAccess = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            javaScriptEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            displayZoomControls = true
            builtInZoomControls = true
            allowContentAccess = true
            setAllowFileAccessFromFileURLs(false)
            setAllowUniversalAccessFromFileURLs(false)
            setSupportZoom(false)
        }
    }
}
