// Stand-in for the XBox SDK's Logger: android.util.Log under the "XBox" tag; d/i only when debug is on.
package com.evlarix.xbox.sdk.utils

import android.util.Log

object Logger {
    private const val TAG = "XBox"
    private var debug = false

    fun setDebug(isDebug: Boolean) {
        debug = isDebug
    }

    fun isDebug(): Boolean = debug

    fun d(msg: String) {
        if (debug) Log.d(TAG, msg)
    }

    fun i(msg: String) {
        if (debug) Log.i(TAG, msg)
    }

    fun w(msg: String) {
        Log.w(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
