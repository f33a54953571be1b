// The start command (see README): runs the example host under Robolectric, which plays Android,
// with the platform-server stand-in up on 127.0.0.1:18930 (the port xxgame/xbox_config.json names),
// answers as the user the options say, and prints what the user sees at each step.
package com.evlarix.xbox.example

import android.app.Activity
import android.view.KeyEvent
import com.evlarix.xbox.dynamic.core.Constants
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
    private fun opt(name: String, default: String) = System.getProperty("xbox.$name")?.ifEmpty { null } ?: default

    private fun say(line: String) = println("[user] $line")

    private fun look() {
        ExampleUser.newToasts().forEach { say("toast: $it") }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        if (opt("log", "off") == "on") org.robolectric.shadows.ShadowLog.stream = System.out
        val server = PlatformServer(18930, opt("updates", "").takeIf { it.isNotEmpty() }?.let(::File),
            opt("cert", "").takeIf { it.isNotEmpty() }?.let(::File)).start()
        try {
            opt("vendor", "").takeIf { it.isNotEmpty() }?.let(ExampleUser::setVendor)
            if (opt("network", "on") == "off") shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
            pump(500)
            say("app started")
            look()
            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            say("game activity opened")
            if (!answerDialogs(activity)) return
            if (!pump { activity.webView != null || activity.isFinishing }) return say("nothing more happened")
            if (activity.isFinishing) return say("the app closed")
            val url = shadowOf(activity.webView!!.view as android.webkit.WebView).lastLoadedUrl
            say("H5 page loaded: $url")
            look()
            back(activity)
        } finally {
            server.stop()
        }
    }

    // privacy dialog and permission popup, answered as the options say; false once the app closed
    private fun answerDialogs(activity: Activity): Boolean {
        val permissionTries = mutableListOf<String>()
        while (pump(8000) { dialog() != null || activity.isFinishing || (activity as ExampleActivity).webView != null }) {
            look()
            if (activity.isFinishing) {
                say("the app closed")
                return false
            }
            val d = dialog() ?: return true
            val texts = texts(d)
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
            permissionTries.add("x")
            if (!grant && permissionTries.size >= 2) return false
        }
        return true
    }

    private fun app() = RuntimeEnvironment.getApplication()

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
