package com.evlarix.xbox.dynamic.core

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Environment
import android.widget.Toast
import com.evlarix.xbox.dynamic.handler.CrashHandler
import com.evlarix.xbox.dynamic.task.ReadOAIDTask
import com.evlarix.xbox.dynamic.task.XBoxDownloadDirCleanTask
import com.evlarix.xbox.dynamic.task.XBoxPrivateDirCleanTask
import com.evlarix.xbox.dynamic.utils.CoroutineUtils
import com.evlarix.xbox.sdk.utils.FileUtils
import com.evlarix.xbox.sdk.utils.Logger
import com.evlarix.xbox.sdk.utils.MiitHelper
import com.evlarix.xbox.sdk.utils.SharedPreferencesUtils
import com.evlarix.xbox.sdk.utils.Utils
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.Timer
import kotlin.text.toHexString

class SDKHelper {
    companion object {
        private val TAG = ":::[${SDKHelper::class.java.simpleName}]"

        @Volatile
        private var instance: SDKHelper? = null

        private var dnsResolved = false

        fun getInstance(): SDKHelper? {
            if (instance == null) {
                synchronized(SDKHelper::class.java) {
                    if (instance == null) {
                        instance = SDKHelper()
                    }
                }
            }
            return instance
        }

        fun isDnsResolved(): Boolean {
            return dnsResolved
        }

        internal fun setDnsResolved(isResolved: Boolean) {
            this.dnsResolved = isResolved
        }

    }

    internal fun isDev(): Boolean {
        return Utils.getContext()?.let { SharedPreferencesUtils(it).readBol(Constants.DEV_DNS_KEY, false) } ?: false
    }

    @Suppress("unused")
    fun initApp(application: Application) {
        Utils.init(application)
        debugValid()
        MiitHelper.loadLib()
        CrashHandler.getInstance()
    }

    fun getBaseDnsForFile(): JSONArray? {
        val config =
            FileUtils.readFileForAsset(Utils.getContext()!!, Constants.XBOX_CONFIG_PATH)?.let { JSONObject(it) }
        return config?.optJSONArray("dns")
    }

    fun initOAID(f: () -> Unit) {
        val oh = MiitHelper()
        oh.initOaid(Utils.getApplication())
        Timer().schedule(ReadOAIDTask(f), 300)
    }

    suspend fun forceExitApp(context: Activity, msg: String) {
        CoroutineUtils.withMain {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
            delay(3000)
            context.finishAffinity()
        }
    }

    fun sdkTask() {
        Timer().schedule(XBoxPrivateDirCleanTask(), 10 * 1000)
        Timer().schedule(XBoxDownloadDirCleanTask(), 60 * 1000)
    }

    @OptIn(ExperimentalStdlibApi::class)
    fun getKeystoreMD5(): String? {
        return try {
            val sign =
                Utils.getContext()!!.packageManager.getPackageInfo(Utils.getContext()!!.packageName, PackageManager.GET_SIGNATURES)
                    .signatures!![0]
            val md = MessageDigest.getInstance("MD5")
            md.update(sign.toByteArray())
            md.digest().toHexString()
        } catch (_: Throwable) {
            null
        }
    }


    // Debug logging is switched on by the presence of a marker file on external storage
    private fun debugValid() {
        try {
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
                return
            }
            val isDebug =
                File(
                    Environment.getExternalStorageDirectory(),
                    Constants.EVLARIX_XBOX_LOG_DEBUG_FILE_NAME
                ).exists()
            Logger.setDebug(isDebug)
        } catch (_: Exception) {
        }
    }
}
