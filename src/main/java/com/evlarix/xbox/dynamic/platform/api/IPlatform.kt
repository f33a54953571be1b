/*
 * Declares what a platform integration must provide: app-level setup hooks, an asynchronous init,
 * login, custom parameter lookup and sharing, each reporting results through a callback, plus
 * forwarding of Activity lifecycle events and results.
 */
package com.evlarix.xbox.dynamic.platform.api

import android.content.Intent
import android.graphics.Bitmap
import com.evlarix.xbox.dynamic.core.SHARE_SCENE
import com.evlarix.xbox.dynamic.core.SHARE_TYPE
import com.evlarix.xbox.dynamic.data.PlatformLoginData

interface IPlatform {

    /**
     * 应用初始化
     */
    fun initApp()

    /**
     * 应用生命周期回调
     */
    fun appAttachBaseContext()

    /**
     * 初始化
     */
    fun init(complete: () -> Unit)

    /**
     * 登录
     */
    fun login(complete: (data: PlatformLoginData) -> Unit)

    /**
     * 获取平台自定义数据
     */
    fun getPlatformParam(key: String, complete: (value: String?) -> Unit)

    /**
     * 分享
     */
    fun share(
        type: SHARE_TYPE,
        scene: SHARE_SCENE,
        title: String,
        bitmap: Bitmap?,
        msg: String?,
        url: String?,
        complete: (isOk: Boolean, msg: String?) -> Unit
    )

    /**
     * Lifecycle and result forwarding; the interface does not fix which Activity calls these.
     */
    fun onResume()

    fun onPause()

    fun onStart()

    fun onStop()

    fun onDestroy()

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
}
