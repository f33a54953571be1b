package com.evlarix.xbox.dynamic.webview

import android.content.Context
import com.evlarix.xbox.sdk.utils.Logger
import com.tencent.smtt.export.external.interfaces.ConsoleMessage
import com.tencent.smtt.sdk.WebChromeClient

class XboxWebChromeClient(context: Context) : WebChromeClient() {
    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
        Logger.d("H5 console: ${message.message()}")
        return true
    }
}
