package com.evlarix.xbox.dynamic

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.WindowManagerGlobal
import android.webkit.WebView
import android.widget.TextView
import com.evlarix.xbox.example.ExampleActivity
import com.evlarix.xbox.example.ExampleUser
import com.evlarix.xbox.example.ExampleUser.dialog
import com.evlarix.xbox.example.ExampleUser.pump
import com.evlarix.xbox.example.ExampleUser.tap
import com.evlarix.xbox.sdk.webview.DWebView
import com.evlarix.xbox.stub.PlatformServer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import java.io.File

// Test helpers: the example host launched against the platform-server stand-in.
object Host {
    fun server(updates: File? = null, cert: File? = null) = PlatformServer(18930, updates, cert).start()

    fun launch(): ActivityController<ExampleActivity> = Robolectric.buildActivity(ExampleActivity::class.java).setup()

    // first launch: agree to the privacy dialog and wait for the H5 page
    fun launchAgreed(): ActivityController<ExampleActivity> {
        val controller = launch()
        assertTrue(pump { dialog() != null })
        tap(dialog()!!, "同意")
        assertTrue(pump { controller.get().webView != null })
        return controller
    }

    fun page(webView: DWebView): ShadowWebView = shadowOf(webView.view as WebView)

    // taps each link of the showing dialog's content; the urls that the pages opened in the app load
    fun tapLinks(): List<String> {
        val views = ExampleUser.views(dialog()!!.window!!.decorView).filterIsInstance<TextView>()
        val content = views.first { (it.text as? Spanned)?.getSpans(0, it.text.length, ClickableSpan::class.java)?.isNotEmpty() == true }
        val text = content.text as Spanned
        text.getSpans(0, text.length, ClickableSpan::class.java).forEach {
            it.onClick(content)
            pump(200)
        }
        val global = WindowManagerGlobal.getInstance()
        return global.viewRootNames.flatMap { ExampleUser.views(global.getRootView(it)) }.filterIsInstance<DWebView>().map { page(it).lastLoadedUrl }
    }

    fun requests(server: PlatformServer, cmd: String) = synchronized(server.requests) { server.requests.filter { it.optString("cmd") == cmd } }
}
