/*
 * Captures an activity result's codes and optional intent as a suspend function value; running it
 * with any coroutine scope passes them unchanged to PlatformImpl.instance, ignoring the scope.
 */
package com.evlarix.xbox.dynamic.core

import android.content.Intent
import com.evlarix.xbox.dynamic.platform.PlatformImpl
import kotlinx.coroutines.CoroutineScope

// Forwards an activity result to the platform implementation.
internal class SDKInnerOnActivityResultClosure(
    private val requestCode: Int,
    private val resultCode: Int,
    private val data: Intent?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        PlatformImpl.instance.onActivityResult(requestCode, resultCode, data)
    }
}
