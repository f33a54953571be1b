/*
 * Shows an upgrade prompt through the SDK's UpgradeDialog on the activity held by Utils. The text
 * is the update's own content or a version-based template. Confirm installs the APK at apkPath
 * through ApkUtils, and any other choice finishes the activity's task.
 */
package com.evlarix.xbox.dynamic.core

import android.app.Dialog
import com.evlarix.xbox.dynamic.data.UpdateData
import com.evlarix.xbox.dynamic.utils.ApkUtils
import com.evlarix.xbox.sdk.core.ResManager
import com.evlarix.xbox.sdk.utils.Utils
import com.evlarix.xbox.sdk.view.CommonDialog
import com.evlarix.xbox.sdk.view.UpgradeDialog
import kotlinx.coroutines.CoroutineScope

internal class UIManagerUpgradeDialogClosure(
    private val data: UpdateData,
    private val apkPath: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Null, empty or whitespace-only content falls back to the xbox_upgrade_content template
        // formatted with data.ver; otherwise the content is shown as given.
        val text = if (!data.content.isNullOrBlank()) {
            data.content
        } else {
            String.format(ResManager.getString("xbox_upgrade_content"), data.ver)
        }
        val dialog = UpgradeDialog(Utils.activity!!, false, 0, text, object : CommonDialog.OnCloseListener {
            override fun onClick(dialog: Dialog?, confirm: Boolean) {
                // The confirm flag selects the branch: true installs the downloaded APK, and false
                // closes the task.
                if (confirm) {
                    // 升级
                    ApkUtils.install(Utils.activity!!, apkPath)
                } else {
                    // 退出游戏
                    Utils.activity!!.finishAffinity()
                }
            }
        })
        dialog.setTitle(ResManager.getString("xbox_upgrade_title"))
        dialog.setPositiveButton(ResManager.getString("xbox_upgrade_confirm"))
            .setNegativeButton(null)
        dialog.show()
    }
}
