/*
 * Connects the app to WeChat's open SDK for OAuth login, for fetching a raw auth code, and for
 * sharing text, images or web pages. init must run first: it builds the IWXAPI from the WeChat app
 * id held by LoginModel and registers it. login and getPlatformParam each store a pending callback
 * and send an auth request tagged with its own state value. WeChat's reply enters through
 * handleIntent into onResp, which routes by that state to launchWechatCallback. That method fires
 * the matching callback and then clears both, so each stored callback is answered at most once;
 * sharing reports completion as soon as its request is sent.
 */
package com.evlarix.xbox.dynamic.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.evlarix.xbox.dynamic.controller.XPluginController
import com.evlarix.xbox.dynamic.core.Constants
import com.evlarix.xbox.dynamic.core.PLATFORM_TYPE
import com.evlarix.xbox.dynamic.core.SHARE_SCENE
import com.evlarix.xbox.dynamic.core.SHARE_TYPE
import com.evlarix.xbox.dynamic.data.HttpData
import com.evlarix.xbox.dynamic.data.HttpResData
import com.evlarix.xbox.dynamic.data.PlatformLoginData
import com.evlarix.xbox.dynamic.model.LoginModel
import com.evlarix.xbox.dynamic.platform.api.IPlatform
import com.evlarix.xbox.dynamic.utils.CoroutineUtils
import com.evlarix.xbox.dynamic.utils.ImageUtils
import com.evlarix.xbox.sdk.utils.Logger
import com.evlarix.xbox.sdk.utils.Utils

class WechatImpl : IPlatform, IWXAPIEventHandler {

    /**
     * Assigned only in init; calling login, share or getPlatformParam before init throws because
     * the property is lateinit.
     */
    private lateinit var api: IWXAPI
    /**
     * Pending login callback; a second login before WeChat replies replaces it, so only the latest
     * caller hears back.
     */
    private var loginComplete: ((PlatformLoginData) -> Unit)? = null
    /**
     * Pending callback for getPlatformParam, which receives the raw auth code, or null on failure.
     */
    private var bindComplete: ((String?) -> Unit)? = null

    /**
     * Side length in pixels of the square share thumbnail; a 600x300 bitmap is scaled to 150x150,
     * so its aspect ratio is not kept.
     */
    val THUMB_SIZE = 150

    /**
     * State that onResp matches to hand back the auth code as is, instead of exchanging it for
     * login data.
     */
    internal val GET_AUTHCODE_STATE = "get_authcode_state"

    override fun appAttachBaseContext() {

    }

    override fun initApp() {

    }

    override fun init(complete: () -> Unit) {
        // Needs a non-null context and a WECHAT entry in platformInfo; otherwise the !! operators
        // throw and complete is never called.
        val data = LoginModel.Builder().build(Utils.getContext()!!)
        val appid = data.platformInfo!![PLATFORM_TYPE.WECHAT.type]!!.appid
        api = WXAPIFactory.createWXAPI(Utils.getContext(), appid, true)
        api.registerApp(appid)

        // Re-register the app whenever WeChat asks for a refresh
        Utils.getContext()?.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                api.registerApp(appid)
            }
        },IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP))

        complete()
    }

    override fun login(complete: (PlatformLoginData) -> Unit) {
        loginComplete = complete
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        // The state tells a login response apart from an auth-code request
        req.state = Constants.EVLARIX_XBOX_LOG_DEBUG_FILE_NAME
        api.sendReq(req)
        Logger.d("Send oauth request")
    }

    override fun share(
        type: SHARE_TYPE,
        scene: SHARE_SCENE,
        title: String,
        bitmap: Bitmap?,
        msg: String?,
        url: String?,
        complete: (Boolean, String?) -> Unit
    ) {

        // Starts as the chat session, so any scene other than WX_TIMELINE is sent to a session.
        var targetSence = SendMessageToWX.Req.WXSceneSession

        when (scene) {
            SHARE_SCENE.WX_SESSION -> {
                targetSence = SendMessageToWX.Req.WXSceneSession
            }
            SHARE_SCENE.WX_TIMELINE -> {
                targetSence = SendMessageToWX.Req.WXSceneTimeline
            }
            else -> {}
        }

        when (type) {
            SHARE_TYPE.TEXT -> {
                val textObj = WXTextObject()
                textObj.text = msg

                val mediaMsg = WXMediaMessage()
                mediaMsg.mediaObject = textObj
                mediaMsg.description = msg
                mediaMsg.title = title

                val req = SendMessageToWX.Req()
                req.scene = targetSence
                req.message = mediaMsg
                api.sendReq(req)
                // Success here means only that the request was handed to the SDK; neither
                // sendReq's result nor the user's action in WeChat is checked.
                complete(true, "文本已分享.")
            }
            SHARE_TYPE.IMAGE -> {
                bitmap?.let {
                    val imgObj = WXImageObject(bitmap)

                    val msg = WXMediaMessage()
                    msg.mediaObject = imgObj
                    msg.title = title

                    val scaledBitmap = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true)

                    msg.thumbData = ImageUtils.bmpToByteArray(scaledBitmap, true)

                    // Recycles the caller's bitmap once the thumbnail is built, so callers must
                    // not draw or reuse it after sharing.
                    bitmap.recycle()

                    val req = SendMessageToWX.Req()
                    req.message = msg
                    req.scene = targetSence
                    api.sendReq(req)
                    complete(true, "图片已分享.")
                }
                // When the bitmap is null, the let block above is skipped and this reports the
                // failure.
                if (bitmap == null) {
                    complete(false, "图片分享必须传递图片!")
                }
            }
            SHARE_TYPE.WEB -> {
                // Checked before any bitmap work, so a missing URL fails even when a thumbnail is
                // given.
                if (url == null || url.isEmpty()){
                    complete(false, "网页分享必须传递url!")
                    return
                }

                // A web share needs the bitmap for its thumbnail; without one nothing is sent.
                bitmap?.let {

                    val webpage = WXWebpageObject()
                    webpage.webpageUrl = url
                    val mediaMsg = WXMediaMessage(webpage)
                    mediaMsg.description = msg
                    mediaMsg.title = title

                    val scaledBitmap = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true)
                    mediaMsg.thumbData = ImageUtils.bmpToByteArray(scaledBitmap, true)


                    bitmap.recycle()

                    val req = SendMessageToWX.Req()
                    req.scene = targetSence
                    req.message = mediaMsg
                    api.sendReq(req)
                    complete(true, "网页已分享.")
                }
                if (bitmap == null) {
                    complete(false, "网页分享必须传递图片!")
                }
            }
            else -> {
                complete(false, "$type 分享类型不支持!")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    /**
     * key is not read: every call requests a fresh auth code, which onResp passes to complete
     * without exchanging it.
     */
    override fun getPlatformParam(key: String, complete: (String?) -> Unit) {
        bindComplete = complete
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = GET_AUTHCODE_STATE
        api.sendReq(req)
    }

    override fun onStart() {

    }

    override fun onResume() {

    }

    override fun onPause() {

    }

    override fun onStop() {

    }

    override fun onDestroy() {

    }

    /**
     * Chooses the callback by the runtime type of http: an HttpResData answers login, a String
     * answers the auth-code request, and anything else, including null, counts as a failure.
     */
    private fun <T>launchWechatCallback(msg: String?, http : T) {
        if (http is HttpResData<*>) {
            if (http.res.isOk) {
                loginComplete?.invoke(http.data as PlatformLoginData)
            } else {
                loginComplete?.invoke(PlatformLoginData(null, null, http.res))
            }
        } else if (http is String){
            bindComplete?.invoke(http)
        } else {
            // On failure both pending callbacks are told: login gets HttpData code -1 with msg or
            // a default text, and the auth-code request gets null.
            loginComplete?.invoke(PlatformLoginData(null, null, HttpData(-1, msg ?: "未知错误", null)))
            bindComplete?.invoke(null)
        }
        // Clearing both callbacks stops a later response from answering the same caller twice.
        loginComplete = null
        bindComplete = null
    }

    fun handleIntent(intent: Intent) {
        // Hands an intent from WeChat to the SDK, which calls onReq or onResp on this instance.
        api.handleIntent(intent, this)
    }

    /**
     * Requests started by WeChat are only logged; both branches do nothing.
     */
    override fun onReq(req: BaseReq) {
        Logger.d("Req type: ${req.type}")
        when (req.type) {
            ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX -> {

            }
            ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX -> {

            }
            else -> {}
        }
    }

    override fun onResp(resp: BaseResp) {
        Logger.d("Resp code: ${resp.errCode},type: ${resp.type}")
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                // Successful responses of other types, such as share results, reach no callback.
                if (resp.type == ConstantsAPI.COMMAND_SENDAUTH) {
                    val authResp = resp as SendAuth.Resp
                    Logger.d("Resp state: ${authResp.state}")
                    CoroutineUtils.io {
                        // A state matching neither constant fires no callback and leaves the
                        // pending ones set.
                        when(authResp.state) {
                            Constants.EVLARIX_XBOX_LOG_DEBUG_FILE_NAME -> {
                                // Exchanges the code for login data inside the IO block, and the
                                // callback is called from inside that block.
                                val data = XPluginController.getInstance().wxLogin(authResp.code)
                                launchWechatCallback(null, data)
                            }
                            GET_AUTHCODE_STATE -> {
                                launchWechatCallback(null, authResp.code)
                            }
                        }
                    }
                }
            }
            // Failure codes are handled right away, outside the IO block.
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                launchWechatCallback("用户取消！", null)
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                launchWechatCallback("认证被拒绝！", null)
            }
            else -> launchWechatCallback("未知错误！", null)
        }
    }
}
