package com.evlarix.xbox.dynamic.task

import com.evlarix.xbox.dynamic.controller.XPluginController
import com.evlarix.xbox.dynamic.core.Constants
import com.evlarix.xbox.dynamic.model.LoginModel
import com.evlarix.xbox.dynamic.utils.CoroutineUtils
import com.evlarix.xbox.sdk.utils.DeviceUtils
import com.evlarix.xbox.sdk.utils.Utils
import java.util.TimerTask

/**
 * 等待 OAID (最多 READ_OAID_TIMEOUT 毫秒), 然后登录平台服务器, 最后在主线程回调 f
 */
class ReadOAIDTask(private val f: () -> Unit) : TimerTask() {
    override fun run() {
        val start = System.currentTimeMillis()
        while (DeviceUtils.getOaid().isNullOrEmpty() && System.currentTimeMillis() - start < Constants.READ_OAID_TIMEOUT) {
            Thread.sleep(100)
        }
        XPluginController.getInstance().login(LoginModel.Builder().build(Utils.getContext()!!))
        CoroutineUtils.main { f() }
    }
}
