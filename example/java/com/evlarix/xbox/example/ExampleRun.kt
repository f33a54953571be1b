// The start command (see README): runs the example host under Robolectric, which plays Android,
// with the platform-server stand-in up on 127.0.0.1:18930 (the port xxgame/xbox_config.json names),
// answers as the user the options say, and prints what the user sees at each step.
package com.evlarix.xbox.example

import android.app.Activity
import android.view.KeyEvent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.core.content.FileProvider
import com.evlarix.xbox.dynamic.core.Constants
import com.evlarix.xbox.dynamic.core.PLATFORM_TYPE
import com.evlarix.xbox.dynamic.core.SDKInner
import com.evlarix.xbox.dynamic.core.SHARE_SCENE
import com.evlarix.xbox.dynamic.core.SHARE_TYPE
import com.evlarix.xbox.dynamic.data.PlatformLoginData
import com.evlarix.xbox.dynamic.platform.PlatformImpl
import com.evlarix.xbox.dynamic.platform.WechatImpl
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.evlarix.xbox.sdk.utils.Logger
import com.evlarix.xbox.stub.PlatformServer
import com.evlarix.xbox.example.ExampleUser.dialog
import com.evlarix.xbox.example.ExampleUser.pump
import com.evlarix.xbox.example.ExampleUser.tap
import com.evlarix.xbox.example.ExampleUser.texts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
class ExampleRun {
    private fun optOrNull(name: String) = System.getProperty("xbox.$name")?.ifEmpty { null }

    private fun opt(name: String, default: String) = optOrNull(name) ?: default

    private fun say(line: String) = println("[user] $line")

    private fun look() {
        ExampleUser.newToasts().forEach { say("toast: $it") }
    }

    @Test
    fun run() {
        if (opt("log", "off") == "on") {
            org.robolectric.shadows.ShadowLog.stream = System.out
            // as the marker file SDKHelper.debugValid looks for would at start-up
            Logger.setDebug(true)
        }
        val server = PlatformServer(18930, optOrNull("updates")?.let(::File), optOrNull("cert")?.let(::File)).start()
        try {
            optOrNull("vendor")?.let(ExampleUser::setVendor)
            if (opt("network", "on") == "off") shadowOf(app().getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
            pump(500)
            say("app started")
            look()
            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            say("game activity opened")
            if (!answerDialogs(activity)) return
            if (!pump { activity.webView != null || activity.isFinishing }) {
                look()
                return say("nothing more happened")
            }
            if (activity.isFinishing) return say("the app closed")
            val url = shadowOf(activity.webView!!.view as android.webkit.WebView).lastLoadedUrl
            say("H5 page loaded: $url")
            look()
            if (optOrNull("updates") != null) upgrade(activity)
            if (optOrNull("cert") != null) {
                var pem: String? = "?"
                SDKInner.getInstance().obtainOAIDCert { pem = it }
                pump { pem != "?" }
                say("OAID certificate: ${pem?.lines()?.firstOrNull()} (${pem?.length ?: 0} chars)")
            }
            optOrNull("login")?.let(::login)
            optOrNull("share")?.let(::share)
            back(activity)
        } finally {
            server.stop()
        }
    }

    // privacy dialog and permission popup, answered as the options say; false once the app closed
    private fun answerDialogs(activity: ExampleActivity): Boolean {
        var permissionTries = 0
        while (pump(8000) { dialog() != null || activity.isFinishing || activity.webView != null }) {
            look()
            if (activity.isFinishing) {
                say("the app closed")
                return false
            }
            val d = dialog() ?: return true
            val texts = texts(d)
            if (texts.first() == "发现新版本") return true
            say("dialog: ${texts.joinToString(" | ")}")
            if (texts.first() == "用户协议与隐私政策") {
                val agree = opt("privacy", "agree") == "agree"
                say("taps ${if (agree) "同意" else "不同意"}")
                tap(d, if (agree) "同意" else "不同意")
                continue
            }
            // the permission popup
            val ok = app().getString(android.R.string.ok)
            say("taps $ok")
            tap(d, ok)
            val grant = opt("permission", "grant") == "grant"
            ExampleUser.answerPermissions(activity, grant).forEach { say("system asks for $it: ${if (grant) "allow" else "deny"}") }
            ExampleUser.startedActions(activity).filter { it != android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS }.forEach { say("opened: $it") }
            if (!grant && ++permissionTries >= 2) return false
        }
        return true
    }

    private fun app() = RuntimeEnvironment.getApplication()

    private fun upgrade(activity: Activity) {
        if (!pump(8000) { dialog()?.let { texts(it).first() } == "发现新版本" }) return say("no upgrade offered")
        say("dialog: ${texts(dialog()!!).joinToString(" | ")}")
        say("taps 立即升级")
        tap(dialog()!!, "立即升级")
        shadowOf(activity).nextStartedActivity?.let { say("opened: ${it.action} ${it.type} ${it.data}") }
    }

    // -Dxbox.login=wechat:CODE | qq | google; WeChat's answer is handed to WechatImpl.onResp as WeChat sends it
    private fun login(how: String) {
        var answer: PlatformLoginData? = null
        val type = PLATFORM_TYPE.valueOfType(how.substringBefore(':'))!!
        say("logs in with $type")
        SDKInner.getInstance().login(type) { answer = it }
        if (type == PLATFORM_TYPE.WECHAT) {
            pump(300)
            val code = how.substringAfter(':', "")
            say("WeChat answers with code '$code'")
            (PlatformImpl.instance.getPlatform(type) as WechatImpl).onResp(SendAuth.Resp().also {
                it.errCode = if (code.isEmpty()) BaseResp.ErrCode.ERR_USER_CANCEL else BaseResp.ErrCode.ERR_OK
                it.code = code
                it.state = Constants.EVLARIX_XBOX_LOG_DEBUG_FILE_NAME
            })
        }
        pump { answer != null }
        val user = answer?.user
        say("login answer: ${answer?.res?.code} ${answer?.res?.msg}" + (user?.let { ", token ${answer!!.token}, user ${it.uid} ${it.nickname}, minions ${it.minion?.map { m -> m.nickname }}" } ?: ""))
    }

    // -Dxbox.share=TYPE:SCENE, e.g. image:qq, web:wx_timeline, text:wx_session
    private fun share(how: String) {
        val type = SHARE_TYPE.valueOfType(how.substringBefore(':'))!!
        val scene = SHARE_SCENE.valueOf(how.substringAfter(':').uppercase())
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(app().packageManager.resolveContentProvider("${app().packageName}.fileprovider", PackageManager.GET_META_DATA)!!)
        var answer: String? = null
        say("shares $type to $scene")
        SDKInner.getInstance().share(type, scene, "XBox", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), "来玩吧", "http://127.0.0.1:18930/h5/index.html") { ok, msg -> answer = "$ok $msg" }
        pump(3000) { answer != null }
        say("share answer: $answer")
    }

    private fun back(activity: ExampleActivity) {
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        say("presses back")
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, down)
        pump(300)
        look()
        say("presses back again")
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, down)
        pump(300)
        if (activity.isFinishing) say("the app closed")
    }
}
