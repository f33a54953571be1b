// Example host: the game's activity. It starts the plug-in, forwards the key, result and lifecycle
// calls, and shows the H5 page (the login's h5 url) once init completes.
package com.evlarix.xbox.example

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.FragmentActivity
import com.evlarix.xbox.dynamic.core.SDKInner
import com.evlarix.xbox.dynamic.model.LoginModel
import com.evlarix.xbox.dynamic.webview.WebViewBuilder
import com.evlarix.xbox.sdk.open.ICompletionHandler
import com.evlarix.xbox.sdk.webview.DWebView

class ExampleActivity : FragmentActivity() {
    var webView: DWebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SDKInner.getInstance().init(this, object : ICompletionHandler {
            override fun complete() = showH5Page()
        })
    }

    private fun showH5Page() {
        val view = DWebView(this)
        setContentView(view)
        webView = view
        WebViewBuilder(this, view).loadUrl(LoginModel.Builder().build(this).h5Url!!)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean =
        SDKInner.getInstance().onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        SDKInner.getInstance().onActivityResult(requestCode, resultCode, data)
    }

    override fun onStart() {
        super.onStart()
        SDKInner.getInstance().onStart()
    }

    override fun onResume() {
        super.onResume()
        SDKInner.getInstance().onResume()
    }

    override fun onPause() {
        SDKInner.getInstance().onPause()
        super.onPause()
    }

    override fun onStop() {
        SDKInner.getInstance().onStop()
        super.onStop()
    }

    override fun onDestroy() {
        SDKInner.getInstance().onDestroy()
        super.onDestroy()
    }
}
