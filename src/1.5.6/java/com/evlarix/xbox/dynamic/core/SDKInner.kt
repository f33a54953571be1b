/*
 * Runs as one lazily created object that forwards host application and activity calls to a
 * platform implementation and a web JS bridge. appAttachBaseContext sets the platform, and init
 * must run before any method that launches on mainScope, because both scopes are lateinit and
 * reading them earlier throws. init runs plugin setup on an IO dispatcher, then on the main thread
 * shows the privacy popup, then OAID setup, then platform init, and only then reports completion.
 * onDestroy cancels both scopes and the shared coroutine utilities.
 */
package com.evlarix.xbox.dynamic.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.KeyEvent

import com.evlarix.xbox.dynamic.controller.XPluginController
import com.evlarix.xbox.dynamic.data.HttpData
import com.evlarix.xbox.dynamic.data.PlatformLoginData
import com.evlarix.xbox.dynamic.platform.IPlatform
import com.evlarix.xbox.dynamic.platform.WechatImpl
import com.evlarix.xbox.dynamic.utils.CookieUtils
import com.evlarix.xbox.dynamic.utils.CoroutineUtils
import com.evlarix.xbox.dynamic.webview.JSBridge
import com.evlarix.xbox.sdk.open.ICompletionHandler
import com.evlarix.xbox.sdk.utils.Logger
import com.evlarix.xbox.sdk.utils.ToastUtils
import com.evlarix.xbox.sdk.utils.Utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SDKInner {
    /**
     * Stays null until appAttachBaseContext runs, and every call goes through ?., so platform
     * calls made before then are skipped without error.
     */
    internal var platform: IPlatform? = null
    private lateinit var mainScope: CoroutineScope
    private lateinit var ioScope: CoroutineScope

    fun appAttachBaseContext(base: Context) {
        Logger.d("${TAG} appAttachBaseContext")
        platform = WechatImpl.getInstance()
    }

    fun initApp(application: Application) {
        Logger.d("${TAG} initApp")
        SDKHelper.getInstance()!!.initApp(application)
        platform?.initApp()

        Logger.i("${TAG} ver: ${Constants.VERSION}")
        ToastUtils.show("Dynamic Ver：${Constants.VERSION}")
    }

    fun init(activity: Activity, handler: ICompletionHandler) {
        Logger.d("${TAG} init")
        Utils.setActivity(activity)
        CoroutineUtils.init()
        mainScope = CoroutineScope(Job() + Dispatchers.Main)
        ioScope = CoroutineScope(Job() + Dispatchers.IO)
        mainScope.launch {
            // withContext suspends the main coroutine until plugin init returns, so the privacy
            // popup is shown only after it. It also runs under ioScope's Job, so cancelling
            // ioScope aborts this step.
            withContext(ioScope.coroutineContext) {
                XPluginController.getInstance()!!.init()
            }
            UIManager.instance.privacyPopup {
                SDKHelper.getInstance()!!.initOAID {
                    Logger.d("${TAG} init finish.")
                    // Platform init starts only from the OAID callback, so handler.complete and
                    // the native launch event come after the popup, OAID setup and platform init
                    // have all finished.
                    platform?.init {
                        handler.complete()
                        JSBridge.onNativeLaunch()
                    }
                }
                // Called right after initOAID is started, without waiting for its callback.
                SDKHelper.getInstance()!!.sdkTask()
            }
        }
    }

    fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Logger.d("${TAG} onKeyDown: $keyCode")

        // A null event throws here because of the non-null assertion.
        if (event!!.action == KeyEvent.ACTION_DOWN) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                // The web page gets the first chance to consume Back. If it does not, UIManager
                // decides whether the press is handled.
                if (JSBridge.onGoBack()) {
                    return true
                }
                return UIManager.instance.showBackPressed()
            }
        }

        // Key-up events and keys other than Back return false, so the host handles them.
        return false
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.d("${TAG} onActivityResult requestCode: $requestCode, resultCode: $resultCode")
        mainScope.launch {
            platform?.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun login(platformType: PLATFORM_TYPE, complete: (PlatformLoginData) -> Unit) {
        Logger.d("${TAG} login: $platformType")
        mainScope.launch {
            when (platformType) {
                PLATFORM_TYPE.WECHAT -> platform?.login { complete(it) }
                // Google login is answered at once with a failure result with code -1, and no
                // platform call is made.
                PLATFORM_TYPE.GOOGLE -> complete(
                    PlatformLoginData(
                        null,
                        null,
                        HttpData(-1, "不支持谷歌登录！", null)
                    )
                )
                else -> {}
            }
        }
    }

    fun getPlatformParam(platformType: PLATFORM_TYPE, key: String, complete: (String?) -> Unit) {
        Logger.d("${TAG} getPlatformParam: $platformType, key: $key")
        mainScope.launch {
            when (platformType) {
                PLATFORM_TYPE.WECHAT -> platform?.getPlatformParam(key) { complete(it) }
                else -> complete(null)
            }
        }
    }

    fun obtainOAIDCert(complete: (String?) -> Unit) {
        Logger.d("${TAG} obtainOAIDCert.")
        mainScope.launch(block = SDKInnerObtainOAIDCertClosure(complete))
    }

    fun onStart() {
        Logger.d("${TAG} watch onStart.")
        platform?.onStart()
    }

    fun onResume() {
        Logger.d("${TAG} watch onResume.")
        platform?.onResume()
        JSBridge.onNativeShow()
    }

    fun onPause() {
        Logger.d("${TAG} watch onPause.")
        platform?.onPause()
        JSBridge.onNativeHide()
    }

    fun onStop() {
        Logger.d("${TAG} watch onStop.")
        platform?.onStop()
        // Cookies are saved each time the activity stops.
        CookieUtils.getInstance().store()
    }

    fun onDestroy() {
        Logger.d("${TAG} watch onDestroy.")
        platform?.onDestroy()
        JSBridge.onNativeExit()
        // After this cancel, any method that launches on these scopes starts nothing until init
        // builds new ones.
        ioScope.cancel()
        mainScope.cancel()
        CoroutineUtils.cancel()
    }

    companion object {
        internal val TAG = ":::[${SDKInner::class.java.simpleName}]"

        @Volatile
        private var instance: SDKInner? = null

        @JvmStatic
        fun getInstance(): SDKInner? {
            // Double-checked locking: the @Volatile field plus the second null check inside the
            // lock let only one thread create the instance.
            if (instance == null) {
                synchronized(SDKInner::class.java) {
                    if (instance == null) {
                        instance = SDKInner()
                    }
                }
            }
            return instance
        }
    }
}
