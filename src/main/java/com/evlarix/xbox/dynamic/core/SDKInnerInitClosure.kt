package com.evlarix.xbox.dynamic.core

import com.evlarix.xbox.dynamic.controller.XPluginController
import kotlinx.coroutines.CoroutineScope

// Starts the controller and its service (on the IO scope).
internal class SDKInnerInitClosure : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        XPluginController.getInstance().init()
    }
}
