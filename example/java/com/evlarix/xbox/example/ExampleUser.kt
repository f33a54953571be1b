// Example host: plays the user under Robolectric: lets the main thread run, reads what is on
// screen and taps it.
package com.evlarix.xbox.example

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

object ExampleUser {
    private var toastsSeen = 0

    // runs the main thread until `until` holds (or the time is up); true if it holds
    fun pump(timeoutMs: Long = 15000, until: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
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

    // the latest toast, if one was shown since the last call
    fun newToasts(): List<String> {
        val count = ShadowToast.shownToastCount()
        if (count == toastsSeen) return emptyList()
        toastsSeen = count
        return listOf(ShadowToast.getTextOfLatestToast())
    }
}
