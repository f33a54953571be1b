/*
 * Wraps the Tencent QQ SDK behind IPlatform. init creates the shared Tencent instance, share
 * builds a parameter Bundle and hands it to shareToQQ, and onActivityResult forwards returning
 * results to the SDK with a listener. Images are first written to the gallery under one fixed file
 * name, and ShareListener deletes that entry once the share reports any outcome. Login is not
 * supported and reports an error, and the lifecycle hooks do nothing.
 */
package com.evlarix.xbox.dynamic.platform

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.evlarix.xbox.dynamic.core.SHARE_SCENE
import com.evlarix.xbox.dynamic.core.SHARE_TYPE
import com.evlarix.xbox.dynamic.data.HttpData
import com.evlarix.xbox.dynamic.data.PlatformLoginData
import com.evlarix.xbox.dynamic.platform.api.IPlatform
import com.evlarix.xbox.dynamic.utils.AndroidUtils
import com.evlarix.xbox.sdk.utils.Logger
import com.evlarix.xbox.sdk.utils.Utils

class QQImpl : IPlatform {
    private val APPID = "YOUR_QQ_APP_ID"

    //分享图
    private val SHARE_FILE_NAME = "evlarix_xbox_qq_share.png"

    /**
     * 用于分享的Tencent
     */
    var mTencent: Tencent? = null

    override fun appAttachBaseContext() {

    }

    override fun initApp() {

    }

    override fun init(complete: () -> Unit) {
        Tencent.setIsPermissionGranted(true)
        // Throws if Utils.context is null. The file provider authority is the package name plus
        // .fileprovider, so com.example.app gives com.example.app.fileprovider. Until this runs
        // mTencent stays null, and shareToQQ calls are skipped with no callback.
        mTencent = Tencent.createInstance(APPID, Utils.context, "${Utils.context!!.packageName}.fileprovider")
        complete()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only these request codes are handed to the SDK, and any other code is ignored. The 10103
        // route gets a ShareListener with no uri and no callback, so it only logs.
        when (requestCode) {
            10102, 11101 -> {
                Tencent.onActivityResultData(requestCode, resultCode, data, ResultListener())
            }
            10103 -> {
                Tencent.onActivityResultData(requestCode, resultCode, data, ShareListener(null, null))
            }
            10114 -> {
                Tencent.onActivityResultData(requestCode, resultCode, data, ResultListener())
            }
        }
    }

    override fun login(complete: (PlatformLoginData) -> Unit) {
        // Reports failure at once with code -1 in HttpData and null for the other two fields; no
        // SDK call is made.
        complete.invoke(PlatformLoginData(null, null, HttpData(-1, "暂不支持QQ登录！", null)))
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
        when (type) {
            SHARE_TYPE.TEXT, SHARE_TYPE.WEB -> {
                // A web share needs both a url and a bitmap. If either is missing, complete
                // receives false and a message before any Bundle is built.
                if (type == SHARE_TYPE.WEB) {
                    if (url.isNullOrEmpty())
                        return complete.invoke(false, "网页分享必须传递url!")
                    if (bitmap == null)
                        return complete.invoke(false, "网页分享必须传递图片!")
                }

                val params = Bundle()
                params.putInt("req_type", 1)
                if (url != null)
                    params.putString("targetUrl", url)

                params.putString("title", title)

                if (msg != null)
                    params.putString("summary", msg)

                var imgUri: Uri? = null
                // For TEXT the bitmap is optional. When saving succeeds, the file path goes into
                // imageLocalUrl and the uri is kept so ShareListener can delete the saved copy
                // afterwards.
                if (bitmap != null) {
                    AndroidUtils.saveImageToGallery(
                        Utils.context!!,
                        bitmap,
                        SHARE_FILE_NAME
                    ) { success, path, uri ->
                        if (success) {
                            params.putString("imageLocalUrl", path)
                            imgUri = uri
                        }
                    }
                }
                mTencent?.shareToQQ(Utils.activity, params, ShareListener(imgUri, complete))
            }
            SHARE_TYPE.IMAGE -> {
                if (bitmap == null)
                    return complete.invoke(false, "图片分享必须传递图片!")
                val params = Bundle()
                params.putInt("req_type", 5)
                // The share is started only from inside the save callback, so a failed save
                // reports false and never reaches shareToQQ.
                AndroidUtils.saveImageToGallery(
                    Utils.context!!,
                    bitmap,
                    SHARE_FILE_NAME
                ) { success, path, uri ->
                    if (!success) {
                        complete.invoke(false, "图片保存失败!")
                    } else {
                        Logger.d("image path: $path")
                        params.putString("imageLocalUrl", path)
                        mTencent?.shareToQQ(Utils.activity, params, ShareListener(uri, complete))
                    }
                }
            }
            else -> {
                // Any other SHARE_TYPE value ends with false and a message that includes the type
                // name.
                complete.invoke(false, "$type 分享类型不支持!")
            }
        }
    }

    override fun getPlatformParam(key: String, complete: (String?) -> Unit) {
        // Returns null for every key.
        complete(null)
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
     * Logs each SDK outcome and does nothing else; it is used for results routed through
     * onActivityResult.
     */
    class ResultListener : IUiListener {
        override fun onComplete(res: Any?) {
            Logger.d("onComplete: $res")
        }

        override fun onError(e: UiError?) {
            Logger.d("onError: ${e?.errorMessage}")
        }

        override fun onCancel() {
            Logger.d("onCancel.")
        }

        override fun onWarning(code: Int) {
            Logger.d("onWarning: $code")
        }
    }

    /**
     * Each SDK outcome calls complete, if one was given, with true only from onComplete. Cancel,
     * error and warning all count as failure, and after the callback the saved image is deleted.
     */
    class ShareListener(private val uri: Uri?, val complete: ((Boolean, String?) -> Unit)?) : IUiListener {
        private val TAG = ":::ShareListener"

        override fun onComplete(res: Any?) {
            Logger.d("$TAG onComplete: $res")
            complete?.invoke(true, "分享完成")
            deleteFile()
        }

        override fun onError(e: UiError?) {
            Logger.d("$TAG onError: ${e?.errorMessage}")
            complete?.invoke(false, "分享异常: ${e?.errorMessage}")
            deleteFile()
        }

        override fun onCancel() {
            Logger.d("$TAG onCancel...")
            complete?.invoke(false, "取消分享")
            deleteFile()
        }

        override fun onWarning(code: Int) {
            Logger.d("$TAG onWarning: $code")
            complete?.invoke(false, "($code)分享警告!")
            deleteFile()
        }

        /**
         * 删除分享时保存的图片
         */
        private fun deleteFile() {
            // Does nothing when no uri was stored, as for a text share without an image. The
            // logged result is the row count that delete returns, or null when there is no
            // context.
            if (uri != null) {
                val result = Utils.context?.contentResolver?.delete(uri, null, null)
                Logger.d("delete img uri: $uri code: $result")
            }
        }
    }
}
