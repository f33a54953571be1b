package com.evlarix.xbox.dynamic.utils

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import com.evlarix.xbox.sdk.utils.Logger
import java.io.File

object AndroidUtils {

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo?.isConnected == true
    }

    /**
     * 打开应用详情设置页
     */
    fun goToAppSettings(activity: Activity, packageName: String) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        activity.startActivity(intent)
    }

    /**
     * 从剪贴板文本中读取 key 对应的值, 形如 "key:value" 或 "key=value"
     */
    fun readClip(context: Context, key: String): String? {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = cm.primaryClip ?: return null
        for (i in 0 until clip.itemCount) {
            val text = clip.getItemAt(i).coerceToText(context)?.toString() ?: continue
            Regex("${Regex.escape(key)}\\s*[:=]\\s*([^\\s,;&]+)").find(text)?.let { return it.groupValues[1] }
        }
        return null
    }

    /**
     * 保存图片到公共相册目录, 回调文件路径和 content uri
     */
    @Suppress("DEPRECATION")
    fun saveImageToGallery(
        context: Context,
        bitmap: Bitmap,
        fileName: String,
        complete: (success: Boolean, path: String?, uri: Uri?) -> Unit
    ) {
        try {
            val dir = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES)
            dir.mkdirs()
            val file = File(dir, fileName)
            val saved = file.outputStream().use { bitmap.compress(ImageUtils.bitmapCompressFormat(fileName), 100, it) }
            if (!saved) return complete(false, null, null)
            complete(true, file.absolutePath, ApkUtils.uri(context, file))
        } catch (e: Exception) {
            Logger.e("Save image failed: ${e.message}")
            complete(false, null, null)
        }
    }
}
