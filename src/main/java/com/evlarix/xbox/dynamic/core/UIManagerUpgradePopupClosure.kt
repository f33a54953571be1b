/*
 * Shows a non-cancelable AlertDialog offering the upgrade to version. The positive button installs
 * the APK at apkPath through ApkUtils, and the negative button dismisses the dialog and ends the
 * process.
 */
package com.evlarix.xbox.dynamic.core

import android.app.AlertDialog
import com.evlarix.xbox.dynamic.utils.ApkUtils
import com.evlarix.xbox.sdk.core.ResManager
import com.evlarix.xbox.sdk.utils.Utils
import kotlinx.coroutines.CoroutineScope

internal class UIManagerUpgradePopupClosure(
    private val version: String,
    private val apkPath: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        AlertDialog.Builder(Utils.activity)
            .setTitle(ResManager.getString("xbox_upgrade_title"))
            .setMessage(String.format(ResManager.getString("xbox_upgrade_content"), version))
            .setCancelable(false)
            .setPositiveButton(ResManager.getString("xbox_upgrade_positive_button")) { dialog, which ->
                ApkUtils.install(Utils.activity!!, apkPath)
            }
            .setNegativeButton(ResManager.getString("xbox_upgrade_negative_button")) { dialog, which ->
                dialog.dismiss()
                // System.exit(0) stops the whole process with status 0, not just the activity, so
                // nothing after this line runs.
                System.exit(0)
            }
            .show()
    }
}
