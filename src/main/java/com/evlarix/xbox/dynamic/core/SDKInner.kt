/*
 * Routes the host app's lifecycle events, key presses and SDK calls through one lazily created
 * instance to the platform layer, the web bridge and helper singletons. appAttachBaseContext and
 * initApp work at application level. init must run before onActivityResult, login,
 * getPlatformParam, obtainOAIDCert and onDestroy, because it creates the two coroutine scopes
 * those methods use. init runs its closure on IO, checks the network, shows the privacy dialog,
 * then asks for permissions, and only then sets up OAID and the platforms and reports completion.
 * onDestroy cancels both scopes, so coroutines launched on them after that do not run.
 */
package com.evlarix.xbox.dynamic.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.KeyEvent
import com.evlarix.xbox.dynamic.data.HttpData
import com.evlarix.xbox.dynamic.data.PlatformLoginData
import com.evlarix.xbox.dynamic.platform.PlatformImpl
import com.evlarix.xbox.dynamic.utils.AndroidUtils
import com.evlarix.xbox.dynamic.utils.CookieUtils
import com.evlarix.xbox.dynamic.utils.CoroutineUtils
import com.evlarix.xbox.dynamic.webview.JSBridge
import com.evlarix.xbox.sdk.core.ResManager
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

internal class SDKInner {
    companion object {
        //单例
        @Volatile
        private var instance: SDKInner? = null
        @JvmStatic
        fun getInstance(): SDKInner {
            // Double-checked locking: the outer check skips the lock once the instance exists. The
            // inner check stops two threads that both saw null from each creating an instance.
            // @Volatile makes the write visible to other threads.
            if (null == instance) {
                synchronized(SDKInner::class.java) {
                    if (null == instance) {
                        instance = SDKInner()
                    }
                }
            }
            return instance!!
        }

        val TAG = ":::[${SDKInner::class.java.simpleName}]"
    }

    /**
     * Both scopes are set only in init. Reading either one before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ioScope: CoroutineScope
    private lateinit var mainScope: CoroutineScope

    fun appAttachBaseContext(base: Context) {
        Logger.d("$TAG appAttachBaseContext")
        PlatformImpl.instance.appAttachBaseContext()
    }

    fun initApp(application: Application) {
        Logger.d("$TAG initApp")
        SDKHelper.getInstance()!!.initApp(application)
        PlatformImpl.instance.initApp()
        Logger.i("$TAG ver: ${Constants.VERSION}")
        ToastUtils.show("Dynamic Ver：${Constants.VERSION}")
    }

    fun init(activity: Activity, handler: ICompletionHandler) {
        Logger.d("$TAG init")
        Utils.setActivity(activity)
        CoroutineUtils.init()
        // Each scope has its own plain Job. Cancelling one leaves the other running, but a failing
        // child cancels every coroutine in its own scope.
        mainScope = CoroutineScope(Job() + Dispatchers.Main)
        ioScope = CoroutineScope(Job() + Dispatchers.IO)

        mainScope.launch {
            // The main coroutine suspends here until SDKInnerInitClosure finishes on the IO
            // dispatcher, so the network check and the dialogs only follow once that work is done.
            withContext(ioScope.coroutineContext, SDKInnerInitClosure())

            //检查网络
            if (!AndroidUtils.isNetworkAvailable(activity)) {
                SDKHelper.getInstance()!!.forceExitApp(activity, ResManager.getString("xbox_network_not_available"))
                return@launch
            }

            // sdkTask is called as soon as initOAID returns, outside its callback. Only the
            // platform init and handler.complete wait for the OAID callback.
            val xboxLogic : () -> Unit = {
                SDKHelper.getInstance()!!.initOAID {
                    Logger.d("$TAG init finish.")
                    PlatformImpl.instance.init{
                        handler.complete()
                        JSBridge.onNativeLaunch()
                    }
                }
                SDKHelper.getInstance()!!.sdkTask()
            }
            // The callbacks nest: privacy dialog, then permission handler, then xboxLogic.
            // handler.complete is reached only when every step in this chain calls back.
            UIManager.instance.privacyDialog {
                ChannelHelper.instance.permissionHandler {
                    xboxLogic()
                }
            }
        }
    }

    fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Logger.d("$TAG onKeyDown: $keyCode")
        // event must be non-null. Only ACTION_DOWN is handled; every other action returns false
        // and leaves the key to the host.
        return when (event!!.action) {
            KeyEvent.ACTION_DOWN -> {
                //webview返回，优先级比退出弹窗高
                if (keyCode == KeyEvent.KEYCODE_BACK && JSBridge.onGoBack()) true
                else keyCode == KeyEvent.KEYCODE_BACK && UIManager.instance.showBackPressed()
            }
            else -> false
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.d("$TAG onActivityResult requestCode: $requestCode, resultCode: $resultCode")
        // The result is handled in a coroutine on the main scope, so it runs after this method has
        // returned.
        mainScope.launch(block = SDKInnerOnActivityResultClosure(requestCode, resultCode, data))
    }

    /**
     * 登录
     */
    fun login(platformType: PLATFORM_TYPE, complete: (PlatformLoginData) -> Unit) {
        Logger.d("$TAG login: $platformType")
        mainScope.launch {
            val platform = PlatformImpl.instance.getPlatform(platformType)
            when (platformType) {
                PLATFORM_TYPE.WECHAT, PLATFORM_TYPE.QQ -> {
                    platform?.login(SDKInnerLoginClosure(complete))
                }

                PLATFORM_TYPE.GOOGLE -> {
                    // Unsupported login types are reported through complete, with code -1 and null
                    // login fields, rather than thrown.
                    val httpData = HttpData(-1, "不支持谷歌登录！", null)
                    complete(PlatformLoginData(null, null, httpData))
                }

                else -> {
                    val httpData = HttpData(-1, "非法的登录方式！", null)
                    complete(PlatformLoginData(null, null, httpData))
                }
            }
        }
    }

    fun share(type: SHARE_TYPE,
      scene: SHARE_SCENE,
      title: String,
      bitmap: Bitmap?,
      msg: String?,
      url: String?, complete: (Boolean, String?) -> Unit
    ) {
        // Unlike login, share runs at once on the caller's thread. Both WeChat scenes use the
        // WECHAT platform.
        when (scene) {
            SHARE_SCENE.WX_SESSION, SHARE_SCENE.WX_TIMELINE -> {
                val platform = PlatformImpl.instance.getPlatform(PLATFORM_TYPE.WECHAT)
              platform?.share(type, scene, title, bitmap, msg, url, complete)
            }

            SHARE_SCENE.QQ -> {
                val platform = PlatformImpl.instance.getPlatform(PLATFORM_TYPE.QQ)
              platform?.share(type, scene, title, bitmap, msg, url, complete)
            }

            else -> {
                complete(false,"$scene 分享场景不支持!")
            }
        }
    }

    fun getPlatformParam(platformType: PLATFORM_TYPE, key: String, complete: (String?) -> Unit) {
        Logger.d("$TAG getPlatformParam: $platformType, key: $key")
        mainScope.launch {
            val platform = PlatformImpl.instance.getPlatform(platformType)
          // If no platform is found for the type, the safe call yields null and the elvis branch
          // answers complete(null).
          platform?.getPlatformParam(key, SDKInnerGetPlatformParamClosure(complete))
                ?: complete(null)
        }
    }

    /**
     * 获取oaid证书
     */
    fun obtainOAIDCert(complete: (String?) -> Unit) {
        Logger.d("$TAG obtainOAIDCert.")
        mainScope.launch(block = SDKInnerObtainOAIDCertClosure(complete))
    }

    fun onStart() {
        Logger.d("$TAG watch onStart.")
        PlatformImpl.instance.onStart()
    }

    fun onResume() {
        Logger.d("$TAG watch onResume.")
        PlatformImpl.instance.onResume()
        JSBridge.onNativeShow()
    }

    fun onPause() {
        Logger.d("$TAG watch onPause.")
        PlatformImpl.instance.onPause()
        JSBridge.onNativeHide()
    }

    fun onStop() {
        Logger.d("$TAG watch onStop.")
        PlatformImpl.instance.onStop()
        // Cookies are saved whenever the activity stops, not only at destroy.
        CookieUtils.getInstance().store()
    }

    fun onDestroy() {
        Logger.d("$TAG watch onDestroy.")
        PlatformImpl.instance.onDestroy()
        JSBridge.onNativeExit()
        // The scopes are cancelled after the platform and the bridge have been told of the exit.
        // CoroutineUtils.cancel pairs with CoroutineUtils.init in init.
        ioScope.cancel()
        mainScope.cancel()
        CoroutineUtils.cancel()
    }

}
