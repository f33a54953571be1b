// Example host: plays the user under Robolectric: lets the main thread run, reads what is on
// screen and taps it.
package com.evlarix.xbox.example

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.evlarix.xbox.dynamic.core.Constants
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

object ExampleUser {
    private var toastsSeen = 0

    // runs the main thread until `until` holds (or the time is up); true if it holds. The main
    // looper's clock moves with the time that passes, so delayed steps come as on a device.
    fun pump(timeoutMs: Long = 15000, until: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        var last = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            if (until()) return true
            Thread.sleep(20)
        }
        return until()
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun texts(dialog: Dialog): List<String> = views(dialog.window!!.decorView)
        .filter { it is TextView && it !is Button && it.visibility == View.VISIBLE && it.text.isNotEmpty() }
        .map { (it as TextView).text.toString() }

    fun tap(dialog: Dialog, label: String) = views(dialog.window!!.decorView)
        .first { it is Button && it.visibility == View.VISIBLE && it.text.toString() == label }.performClick()

    // the channel (vendor) of the app config: the private copy of xxgame/xbox_app.json that BaseInfo reads first
    fun setVendor(vendor: String) {
        val app = RuntimeEnvironment.getApplication()
        val json = JSONObject(app.assets.open(Constants.XBOX_APP_PATH).bufferedReader().readText()).put("vendor", vendor)
        File(app.filesDir, "${Constants.XBOX_PRIVATE_DIR}/${Constants.XBOX_APP_FILE_NAME}").apply { parentFile!!.mkdirs() }.writeText(json.toString())
    }

    // answers the system's permission requests as they come; returns what was asked
    fun answerPermissions(activity: Activity, grant: Boolean): List<String> {
        val asked = mutableListOf<String>()
        val isRequest = { shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        while (pump(3000, isRequest)) {
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            asked += names
            if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*names)
            val results = IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        }
        return asked
    }

    // the actions of the activities started since the last call
    fun startedActions(activity: Activity): List<String?> =
        generateSequence { shadowOf(activity).nextStartedActivity }.map { it.action }.toList()

    // the latest toast, if one was shown since the last call
    fun newToasts(): List<String> {
        val count = ShadowToast.shownToastCount()
        if (count == toastsSeen) return emptyList()
        toastsSeen = count
        return listOf(ShadowToast.getTextOfLatestToast())
    }
}
