/*
 * Reads the OAID certificate PEM on the IO dispatcher and passes the result, which may be null, to
 * the callback.
 */
package com.evlarix.xbox.dynamic.core

import com.evlarix.xbox.dynamic.controller.XPluginController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 获取OAID证书内容
 * @param complete 回调方法，参数为证书内容
 */
internal class SDKInnerObtainOAIDCertClosure(
    private val complete: (String?) -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val content = withContext(Dispatchers.IO) {
            XPluginController.getInstance().readOAIDCertPem()
        }
        // Called after withContext returns, so the callback runs on the caller's dispatcher rather
        // than IO.
        complete.invoke(content)
    }
}
