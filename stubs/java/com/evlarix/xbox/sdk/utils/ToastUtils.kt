// Stand-in for the XBox SDK's ToastUtils: a short toast, shown on the main thread from any thread.
package com.evlarix.xbox.sdk.utils

import android.os.Handler
import android.os.Looper
import android.widget.Toast

object ToastUtils {
    fun show(msg: String) {
        val context = Utils.getContext() ?: return
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
    }
}
