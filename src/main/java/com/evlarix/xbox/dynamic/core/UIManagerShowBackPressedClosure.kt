/*
 * Shows a short toast with the ResManager string xbox_exit_app on the activity held by Utils, as a
 * suspend block taking a CoroutineScope.
 */
package com.evlarix.xbox.dynamic.core

import android.widget.Toast
import com.evlarix.xbox.sdk.core.ResManager
import com.evlarix.xbox.sdk.utils.Utils
import kotlinx.coroutines.CoroutineScope

internal class UIManagerShowBackPressedClosure : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val message = ResManager.getString("xbox_exit_app")
        Toast.makeText(Utils.activity, message, Toast.LENGTH_SHORT).show()
    }
}
