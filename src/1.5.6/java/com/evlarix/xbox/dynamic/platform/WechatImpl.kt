/*
 * Connects the WeChat OpenSDK to IPlatform as one shared instance. init must run first: it reads
 * the WeChat appid from the built BaseModel, creates and registers the IWXAPI, and registers again
 * whenever the refresh broadcast arrives. login and getPlatformParam each store their callback and
 * send a SendAuth request whose state tag records which flow started it. The host passes WeChat's
 * reply intents to handleIntent, which routes them to onResp. onResp dispatches on error code and
 * state, and launchWechatCallback delivers the result and then clears both stored callbacks.
 */
package com.evlarix.xbox.dynamic.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.evlarix.xbox.dynamic.controller.XPluginController
import com.evlarix.xbox.dynamic.core.Constants
import com.evlarix.xbox.dynamic.core.PLATFORM_TYPE
import com.evlarix.xbox.dynamic.data.HttpData
import com.evlarix.xbox.dynamic.data.PlatformLoginData
import com.evlarix.xbox.dynamic.model.BaseModel
import com.evlarix.xbox.dynamic.utils.CoroutineUtils
import com.evlarix.xbox.sdk.utils.Logger
import com.evlarix.xbox.sdk.utils.Utils

class WechatImpl: IPlatform, IWXAPIEventHandler {

    companion object {

        @Volatile
        private var instance: WechatImpl? = null

        fun getInstance(): WechatImpl? {
            if (instance == null) {
                synchronized(WechatImpl::class.java) {
                    if (instance == null) {
                        instance = WechatImpl()
                    }
                }
            }
            return instance
        }
    }

    private val GET_AUTHCODE_STATE = "get_authcode_state"
    /**
     * Set only by init, so calling login, getPlatformParam or handleIntent before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var api: IWXAPI
    /**
     * Only one pending callback of each kind is held, so a second login before WeChat replies
     * replaces the first callback.
     */
    private var loginComplete: ((PlatformLoginData) -> Unit)? = null
    private var bindComplete: ((String?) -> Unit)? = null

    override fun appAttachBaseContext() {
    }

    override fun initApp() {
    }

    override fun init(complete: () -> Unit) {
        // Each !! throws if the context, platformInfo or the WECHAT entry is missing, so init
        // fails before any registration happens.
        val appid = BaseModel.Builder().build(Utils.getContext()!!).platformInfo!![PLATFORM_TYPE.WECHAT.type]!!.appid
        api = WXAPIFactory.createWXAPI(Utils.getContext(), appid, true)
        api.registerApp(appid)
        // The receiver registers the same appid again each time WeChat broadcasts
        // ACTION_REFRESH_WXAPP.
        Utils.getContext()?.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                api.registerApp(appid)
            }
        }, IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP))
        // complete is called synchronously once registration finishes; it does not wait for any
        // broadcast.
        complete()
    }

    override fun login(complete: (PlatformLoginData) -> Unit) {
        loginComplete = complete
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        // This state tag is what onResp matches to send the auth code through wxLogin rather than
        // back as a raw code.
        req.state = Constants.EVLARIX_XBOX_LOG_DEBUG_FILE_NAME
        api.sendReq(req)
        Logger.d("Send oauth request")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    override fun getPlatformParam(key: String, complete: (String?) -> Unit) {
        bindComplete = complete
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        // A reply carrying this state hands the raw auth code to bindComplete unchanged.
        req.state = GET_AUTHCODE_STATE
        api.sendReq(req)
    }

    /**
     * Picks a target by the runtime type of data. A PlatformLoginData goes to the login callback
     * and a String goes to the bind callback. Anything else, including null, sends the login
     * callback a PlatformLoginData with HttpData code -1 and msg, or the default text when msg is
     * null, and sends the bind callback null.
     */
    private fun <T> launchWechatCallback(msg: String?, data: T?) {
        when (data) {
            is PlatformLoginData -> {
                loginComplete?.invoke(data)
            }
            is String -> {
                bindComplete?.invoke(data)
            }
            else -> {
                loginComplete?.invoke(
                    PlatformLoginData(
                        null,
                        null,
                        HttpData(-1, msg ?: "未知错误", null),
                    )
                )
                bindComplete?.invoke(null)
            }
        }
        // Both callbacks are cleared whichever branch ran, so each is invoked at most once, and
        // one reply ends both pending flows.
        loginComplete = null
        bindComplete = null
    }

    fun handleIntent(intent: Intent) {
        // Passing this as the handler makes the SDK call back into onReq or onResp for a
        // recognised intent.
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
        Logger.d("Req type: ${req.type}")
    }

    override fun onResp(resp: BaseResp) {
        Logger.d("Resp code: ${resp.errCode},type: ${resp.type}")
        // Cancel, denial and any other non-OK code each become a failure with its own message, and
        // both pending callbacks are notified.
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                launchWechatCallback("用户取消！", null)
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                launchWechatCallback("认证被拒绝！", null)
            }
            BaseResp.ErrCode.ERR_OK -> {
                when (resp.type) {
                    ConstantsAPI.COMMAND_SENDAUTH -> {
                        // The COMMAND_SENDAUTH type check is what makes this cast hold.
                        val authResp = resp as SendAuth.Resp
                        Logger.d("Resp state: ${authResp.state}")
                        // wxLogin runs inside this block, and the callbacks are invoked from the
                        // block rather than directly in onResp.
                        CoroutineUtils.io {
                            // A state that matches neither tag invokes no callback and leaves both
                            // stored callbacks in place.
                            when (authResp.state) {
                                Constants.EVLARIX_XBOX_LOG_DEBUG_FILE_NAME -> {
                                    // If the controller instance or its result is null,
                                    // launchWechatCallback takes its else branch and reports the
                                    // default error message.
                                    val platformLoginData = XPluginController.getInstance()?.wxLogin(authResp.code)
                                    launchWechatCallback(null, platformLoginData)
                                }
                                GET_AUTHCODE_STATE -> {
                                    launchWechatCallback(null, authResp.code)
                                }
                                else -> {
                                }
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
            else -> {
                launchWechatCallback("未知错误！", null)
            }
        }
    }

    override fun onStart() { }

    override fun onResume() { }

    override fun onPause() { }

    override fun onStop() { }

    override fun onDestroy() { }
}
