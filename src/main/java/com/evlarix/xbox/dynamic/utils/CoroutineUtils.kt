package com.evlarix.xbox.dynamic.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object CoroutineUtils {
    private var mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun init() {
        if (!mainScope.isActive) mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        if (!ioScope.isActive) ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    fun cancel() {
        mainScope.cancel()
        ioScope.cancel()
    }

    fun main(block: suspend CoroutineScope.() -> Unit): Job = mainScope.launch(block = block)

    fun io(block: suspend CoroutineScope.() -> Unit): Job = ioScope.launch(block = block)

    suspend fun <T> withMain(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.Main, block)
}
