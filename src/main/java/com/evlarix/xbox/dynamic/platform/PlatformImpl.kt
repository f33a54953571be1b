/*
 * Fans host-app lifecycle events out to a registry of per-platform IPlatform implementations, one
 * for WeChat and one for QQ, through a lazily created singleton. The registry is filled only by
 * appAttachBaseContext, so that call must come first. Until then every forwarding method loops
 * over an empty map and getPlatform returns null. Login, share and parameter lookups are not
 * forwarded: callers fetch the concrete platform with getPlatform and call it directly.
 */
package com.evlarix.xbox.dynamic.platform

import android.content.Intent
import android.graphics.Bitmap
import com.evlarix.xbox.dynamic.core.PLATFORM_TYPE
import com.evlarix.xbox.dynamic.core.SHARE_SCENE
import com.evlarix.xbox.dynamic.core.SHARE_TYPE
import com.evlarix.xbox.dynamic.data.PlatformLoginData
import com.evlarix.xbox.dynamic.platform.api.IPlatform
import com.evlarix.xbox.sdk.utils.Logger

class PlatformImpl : IPlatform {

    private val TAG = ":::[${PlatformImpl::class.java.simpleName}]"

    companion object {
        /**
         * Created on first access under a lock, so concurrent first callers get the same object.
         */
        val instance: PlatformImpl by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED, initializer = {
            PlatformImpl()
        })
    }

    private val ins: HashMap<PLATFORM_TYPE, IPlatform> by lazy { HashMap<PLATFORM_TYPE, IPlatform>() }

    /**
     * Each call builds fresh instances, so calling it again replaces the earlier ones in the map.
     */
    private fun register() {
        ins[PLATFORM_TYPE.WECHAT] = WechatImpl()
        ins[PLATFORM_TYPE.QQ] = QQImpl()
    }

    fun getPlatform(platformType: PLATFORM_TYPE): IPlatform? {
        return ins[platformType]
    }

    override fun appAttachBaseContext() {
        register()
        ins.forEach { (_, platform) -> platform.appAttachBaseContext() }
    }

    override fun initApp() {
        ins.forEach { (_, platform) -> platform.initApp() }
    }

    /**
     * complete runs after every registered platform's init call has returned; the per-platform
     * callbacks only log.
     */
    override fun init(complete: () -> Unit) {
        ins.forEach { (platformType, platform) -> platform.init { Logger.d("$TAG $platformType init complete") } }
        complete()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        ins.forEach { (_, platform) -> platform.onActivityResult(requestCode, resultCode, data) }
    }

    /**
     * This throws on every call, as do share and getPlatformParam below; obtain the concrete
     * platform through getPlatform instead.
     */
    override fun login(complete: (PlatformLoginData) -> Unit) {
        throw Exception("请直接获取对应的平台调用!")
    }

    override fun share(
        type: SHARE_TYPE,
        scene: SHARE_SCENE,
        title: String,
        bitmap: Bitmap?,
        msg: String?,
        url: String?,
        complete: (Boolean, String?) -> Unit,
    ) {
        throw Exception("请直接获取对应的平台调用!")
    }

    override fun getPlatformParam(key: String, complete: (String?) -> Unit) {
        throw Exception("请直接获取对应的平台调用!")
    }

    override fun onStart() {
        ins.forEach { (_, platform) -> platform.onStart() }
    }

    override fun onResume() {
        ins.forEach { (_, platform) -> platform.onResume() }
    }

    override fun onPause() {
        ins.forEach { (_, platform) -> platform.onPause() }
    }

    override fun onStop() {
        ins.forEach { (_, platform) -> platform.onStop() }
    }

    override fun onDestroy() {
        ins.forEach { (_, platform) -> platform.onDestroy() }
    }
}
