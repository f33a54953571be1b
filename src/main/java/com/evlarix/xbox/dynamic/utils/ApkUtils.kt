/*
 * Opens the system package installer for an APK on disk, builds the Uri that the installer reads,
 * and deletes files with one retry. install gets its Uri from uri. On Android N and later that Uri
 * comes from a FileProvider whose authority is the package name plus ".fileprovider", so that
 * provider must be declared.
 */
package com.evlarix.xbox.dynamic.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.evlarix.xbox.sdk.utils.Logger
import java.io.File

object ApkUtils {

    fun install(context: Context, path: String) {
        val apkFile = File(path)
        // A missing file returns silently, with no log entry.
        if (!apkFile.exists()) return
        // Any failure, such as an undeclared provider or no activity to handle the intent, is
        // logged here, so the caller never sees it.
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri(context, apkFile), "application/vnd.android.package-archive")
            // NEW_TASK lets a non-Activity context start the installer, and the read grant lets
            // the installer open the content Uri.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
        } catch (e: Throwable) {
            e.printStackTrace()
            Logger.d("Install failed.")
        }
    }

    fun uri(context: Context, apkFile: File): Uri {
        var uri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", apkFile)
        } else {
            uri = Uri.fromFile(apkFile)
        }

        return uri
    }

    /**
     * Returns true when the file did not exist, and false only when both delete attempts fail.
     */
    fun deleteFile(context: Context, file: File): Boolean {
        if (file.exists()) {
            if (!file.delete()) {
                file.setWritable(true)
                if (!file.delete()) {
                    Logger.w("Delete file failed.")
                    return false
                }
            }
        }

        return true
    }
}
