package com.evlarix.xbox.dynamic

import android.net.ConnectivityManager
import android.os.Looper
import android.view.KeyEvent
import com.evlarix.xbox.dynamic.core.Constants
import com.evlarix.xbox.dynamic.core.UIManager
import com.evlarix.xbox.dynamic.model.LoginModel
import com.evlarix.xbox.dynamic.task.XBoxDownloadDirCleanTask
import com.evlarix.xbox.dynamic.task.XBoxPrivateDirCleanTask
import com.evlarix.xbox.dynamic.utils.CoroutineUtils
import com.evlarix.xbox.dynamic.webview.JSBridge
import com.evlarix.xbox.example.ExampleApp
import com.evlarix.xbox.example.ExampleUser.dialog
import com.evlarix.xbox.example.ExampleUser.pump
import com.evlarix.xbox.example.ExampleUser.tap
import com.evlarix.xbox.example.ExampleUser.texts
import com.evlarix.xbox.sdk.utils.DeviceUtils
import com.evlarix.xbox.sdk.utils.Utils
import com.evlarix.xbox.stub.PlatformServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup
import java.io.File
import java.time.Duration

// Robolectric's window has no status bar: the page's window here has one of the given height above it
@Implements(android.view.ViewGroup::class)
class StatusBarShadowView : ShadowViewGroup() {
    companion object {
        var height = 0
    }

    @Implementation
    override fun getWindowVisibleDisplayFrame(rect: android.graphics.Rect) {
        super.getWindowVisibleDisplayFrame(rect)
        rect.top = height
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class, shadows = [StatusBarShadowView::class])
class InitFlowTest {
    private lateinit var server: PlatformServer

    @Before
    fun up() {
        StatusBarShadowView.height = 0
        server = Host.server()
    }

    @After
    fun down() = server.stop()

    @Test
    fun agreedLaunchLogsInThroughTheDnsListAndShowsThePageThenIsRemembered() {
        val activity = Host.launchAgreed().get()
        val login = Host.requests(server, "11030").single().getJSONObject("body")
        assertEquals(DeviceUtils.getOaid(), login.getString("oaid"))
        assertEquals("61618", login.getString("vendor"))
        val model = LoginModel.Builder().build(activity)
        // the config's first dns url is dead: the second one gave the server's address
        assertTrue(model.h5Url!!.startsWith(server.base + "/h5/"))
        assertTrue(model.h5Url!!.endsWith(model.device!!))
        assertEquals(16, model.secret!!.length)
        assertTrue(model.platformInfo!!["wechat"]!!.appid.startsWith("wx"))
        // the server's answer is not shown to the user
        assertFalse(ShadowToast.showedToast("res code: 0, msg: success"))
        val page = Host.page(activity.webView!!)
        assertEquals(model.h5Url, page.lastLoadedUrl)
        pump(200)
        assertTrue(page.lastEvaluatedJavascript.contains("onNativeLaunch"))

        val again = Host.launch().get()
        assertTrue(pump { again.webView != null })
        assertNull(dialog())
    }

    @Test
    fun loginIsRetriedUpToTheTryCount() {
        server.failLogins = Constants.REQ_TRY_COUNT
        Host.launchAgreed()
        assertEquals(Constants.REQ_TRY_COUNT + 1, Host.requests(server, "11030").size)
    }

    @Test
    fun refusingPrivacyClosesTheApp() {
        val activity = Host.launch().get()
        assertTrue(pump { dialog() != null })
        assertEquals("用户协议与隐私政策", texts(dialog()!!).first())
        tap(dialog()!!, "不同意")
        assertTrue(activity.isFinishing)
        assertTrue(Host.requests(server, "11030").isEmpty())
    }

    @Test
    fun privacyLinksOpenTheAgreementPage() {
        Host.launch()
        assertTrue(pump { dialog() != null })
        assertEquals(List(2) { "https://cdn.agreements.example/site/agreement.html" }, Host.tapLinks())
    }

    @Test
    fun withoutNetworkToastThenClose() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(null)
        val activity = Host.launch().get()
        assertTrue(pump { ShadowToast.getTextOfLatestToast() == "网络不可用，请检查网络后重新打开游戏！" })
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(activity.isFinishing)
        // the closing app asks nothing more
        pump(300)
        assertNull(dialog())
    }

    @Test
    fun backKeyGoesBackInThePageElseAsksThenCloses() {
        val activity = Host.launchAgreed().get()
        val page = Host.page(activity.webView!!)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // other keys keep their own handling
        val volume = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)
        repeat(2) { activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, volume) }
        pump(100)
        assertFalse(activity.isFinishing || ShadowToast.showedToast("再按一次退出游戏"))
        page.setCanGoBack(true)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, page.goBackInvocations)
        page.setCanGoBack(false)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        pump(100)
        assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lifecycleReachesThePageAndDestroyCancelsTheScopes() {
        val controller = Host.launchAgreed()
        val page = Host.page(controller.get().webView!!)
        controller.pause()
        pump(100)
        assertTrue(page.lastEvaluatedJavascript.contains("onNativeHide"))
        controller.resume()
        pump(100)
        assertTrue(page.lastEvaluatedJavascript.contains("onNativeShow"))
        controller.pause().stop().destroy()
        pump(100)
        assertTrue(page.lastEvaluatedJavascript.contains("onNativeExit"))
        var ran = false
        CoroutineUtils.main { ran = true }
        pump(100)
        assertFalse(ran)
    }

    @Test
    fun h5PageIsSetUpWithTheBridgeAndReportsResizes() {
        val web = Host.launchAgreed().get().webView!!
        val page = Host.page(web)
        val settings = (web.view as android.webkit.WebView).settings
        assertTrue(settings.javaScriptEnabled)
        assertTrue(settings.userAgentString.endsWith(" XXGame.xbox/1.7.0"))
        assertTrue(page.getJavascriptInterface("XXGame.xbox") is JSBridge)
        assertTrue(page.webViewClient != null && page.webChromeClient != null)
        // the visible height changes (here: the screen turns to landscape, 320 high)
        RuntimeEnvironment.setQualifiers("+land")
        web.viewTreeObserver.dispatchOnGlobalLayout()
        pump(100)
        assertTrue(page.lastEvaluatedJavascript.startsWith("typeof onResize === 'function' && onResize({"))
        assertTrue(page.lastEvaluatedJavascript.contains("\"height\":320"))
        // a status bar 40 high above the page
        StatusBarShadowView.height = 40
        web.viewTreeObserver.dispatchOnGlobalLayout()
        pump(100)
        assertTrue(page.lastEvaluatedJavascript.contains("\"height\":280"))
    }

    @Test
    fun cleanTasksRemoveOnlyFilesOlderThanMaxAge() {
        val dirs = listOf(
            File(Utils.getContext()!!.filesDir, Constants.XBOX_PRIVATE_DIR),
            File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), Constants.DOWNLOAD_DIR)
        )
        val files = dirs.map { dir ->
            dir.mkdirs()
            val old = File(dir, "old.apk").apply { writeText("o"); setLastModified(System.currentTimeMillis() - Constants.MAX_FILE_AGE - 60000) }
            val young = File(dir, "young.apk").apply { writeText("y"); setLastModified(System.currentTimeMillis() - Constants.MAX_FILE_AGE + 60000) }
            old to young
        }
        XBoxPrivateDirCleanTask().run()
        XBoxDownloadDirCleanTask().run()
        files.forEach { (old, young) ->
            assertFalse(old.exists())
            assertTrue(young.exists())
        }
    }

    @Test
    @Suppress("DEPRECATION")
    fun deprecatedPrivacyPopupAgreesOnceAndItsLinkOpensTheAgreement() {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        Utils.setActivity(activity)
        var done = 0
        UIManager.instance.privacyPopup { done++ }
        assertTrue(pump { dialog() != null })
        assertTrue(Host.tapLinks().isEmpty())
        assertEquals("https://cdn.agreements.example/site/agreement.html", shadowOf(activity).nextStartedActivity.dataString)
        tap(dialog()!!, "同意")
        assertEquals(1, done)
        UIManager.instance.privacyPopup { done++ }
        pump(100)
        assertEquals(2, done)
        assertNull(dialog())
    }
}
